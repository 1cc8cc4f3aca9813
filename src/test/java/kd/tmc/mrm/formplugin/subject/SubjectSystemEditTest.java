/*
 * Tests the tree entry of a subject system form. The seed stores subjects 21–25. buildTree opens a
 * new rate system whose five rows form a three-level tree, using addrow for top-level rows and
 * insertrow for children of the selected row. column reads one field across all rows so that whole
 * columns compare as lists. Later tests cover deleting subtrees, the subject look-up, save and
 * reopen, read-only reopening when the system is referenced, and what the map button needs first.
 */
package kd.tmc.mrm.formplugin.subject;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.ScriptHost;
import host.ScriptTestBase;
import kd.bos.bill.OperationStatus;

class SubjectSystemEditTest extends ScriptTestBase {
    @BeforeEach
    void seed() {
        for (int i = 1; i <= 5; i++) {
            // Subject id 20+i gets number Si, so id 25 is S5.
            run("data mrm_subject {\"id\": " + (20 + i) + ", \"number\": \"S" + i + "\", \"name\": \"科目" + i + "\"}");
        }
    }

    /** Builds A(1) > B(1.1) > D(1.1.1), A > C(1.2), E(2): rows in tree order A, B, D, C, E. */
    private void buildTree() {
        run("open mrm_subject_system", "set number SYS", "set name 科目体系", "set risktype rate",
                "addrow subjecttreeentry", "set subjecttreeentry.subject[0] 21",
                "insertrow subjecttreeentry 0", "set subjecttreeentry.subject[1] 22",
                "insertrow subjecttreeentry 0", "set subjecttreeentry.subject[2] 23",
                "insertrow subjecttreeentry 1", "set subjecttreeentry.subject[2] 24",
                "addrow subjecttreeentry", "set subjecttreeentry.subject[4] 25");
    }

    private List<Object> column(String field) {
        List<Object> values = new ArrayList<>();
        for (int i = 0; i < host.view().getModel().getEntryRowCount("subjecttreeentry"); i++) {
            values.add(value(field, i));
        }
        return values;
    }

    @Test
    void numbersLevelsAndLeavesFollowTheTree() {
        buildTree();
        // Ordernum joins 1-based sibling positions down the path, so D, first child of B under A,
        // is 1.1.1 at level 3; only D, C and E lack children and are leaves.
        assertEquals("[1, 1.1, 1.1.1, 1.2, 2]", column("ordernum").toString());
        assertEquals("[1, 2, 3, 2, 1]", column("level").toString());
        assertEquals("[false, false, true, true, true]", column("isleaf").toString());
    }

    @Test
    void deletingARowTakesItsChildrenAndRenumbers() {
        buildTree();
        // Deleting B at row 1 also drops its child D; C moves up to 1.1, and A stays a non-leaf.
        run("select subjecttreeentry 1", "item advcontoolbarap delentry");
        assertEquals("[1, 1.1, 2]", column("ordernum").toString());
        assertEquals("[false, true, true]", column("isleaf").toString());
    }

    @Test
    void usedSubjectsAreNotOfferedAgain() {
        buildTree();
        // All five subjects are in use, so even row 4's own S5 is not offered.
        String out = run("f7 subjecttreeentry.subject[4]");
        assertTrue(out.contains("f7 mrm_subject: []"), out);
        // a used subject typed in is refused by the same look-up
        out = run("set subjecttreeentry.subject[4] 21");
        assertTrue(out.contains("refused: 21 is not offered by the look-up"), out);
        assertEquals("S5", ScriptHost.text(value("subject", 4)));
        // Deleting E frees S5, which the look-up then offers even for row 0.
        run("select subjecttreeentry 4", "item advcontoolbarap delentry");
        out = run("f7 subjecttreeentry.subject[0]");
        assertTrue(out.contains("f7 mrm_subject: [S5]"), out);
    }

    @Test
    void savedSystemReopensWithStatusValue() {
        buildTree();
        run("op save");
        Object pk = host.view().getModel().getDataEntity().getPkValue();
        run("open mrm_subject_system " + pk);
        assertEquals("A", value("status"));
        assertEquals(5, host.view().getModel().getEntryRowCount("subjecttreeentry"));
    }

    @Test
    void referencedSystemOpensReadOnlyWithTip() {
        buildTree();
        run("op save");
        Object pk = host.view().getModel().getDataEntity().getPkValue();
        // An mrm_exrate_gap_analysis record that points at the saved system is what makes the
        // reopened form VIEW-only with the tip. A set on a locked field prints refused instead of
        // changing the value.
        run("data mrm_exrate_gap_analysis {\"id\": 41, \"subjectsystem\": " + pk + "}");
        String out = run("open mrm_subject_system " + pk, "show");
        assertEquals(OperationStatus.VIEW, host.view().getStatus());
        assertTrue(out.contains("tip: 该风险分析科目体系已被“汇率缺口分析”引用，不允许修改。"), out);
        assertTrue(run("set name 改名").contains("refused: name is locked"));
    }

    @Test
    void changingRiskTypeRemovesEveryRow() {
        buildTree();
        // Changing from rate to exrate clears the whole entry, parents and leaves alike.
        run("set risktype exrate");
        assertEquals(0, host.view().getModel().getEntryRowCount("subjecttreeentry"));
    }

    @Test
    void mappingNeedsRiskTypeAndALeafRow() {
        run("open mrm_subject_system", "addrow subjecttreeentry", "set subjecttreeentry.subject[0] 21",
                "insertrow subjecttreeentry 0", "set subjecttreeentry.subject[1] 22");
        // No risk type is set yet, so map on leaf row 1 only gives a tip.
        String out = run("select subjecttreeentry 1", "click map", "show");
        assertTrue(out.contains("tip: 请先选择风险类型。"), out);
        // Setting the risk type wipes the rows, so both rows are added again before map is tried
        // on row 0, which has a child and is not a leaf.
        out = run("set risktype rate", "addrow subjecttreeentry", "set subjecttreeentry.subject[0] 21",
                "insertrow subjecttreeentry 0", "set subjecttreeentry.subject[1] 22",
                "select subjecttreeentry 0", "click map", "show");
        assertTrue(!out.contains("shown: mrm_subject_map"), out);
    }
}
