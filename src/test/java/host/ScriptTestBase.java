package host;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;

/**
 * Runs scripts through the host runner on an empty store and keeps what it printed.
 */
public abstract class ScriptTestBase {
    protected ScriptHost host;
    private ByteArrayOutputStream buffer;

    @BeforeEach
    void newHost() throws UnsupportedEncodingException {
        // The store is emptied before each test so seeded data never carries over between tests.
        Store.reset();
        buffer = new ByteArrayOutputStream();
        // Autoflush is on so that everything printed is in the buffer before run reads it.
        host = new ScriptHost(new PrintStream(buffer, true, "UTF-8"));
    }

    /** Runs the lines and returns what they printed. */
    protected String run(String... lines) {
        // The buffer is cleared so run returns only what these lines printed.
        buffer.reset();
        for (String line : lines) {
            host.exec(line);
        }
        try {
            return buffer.toString("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    protected Object value(String field) {
        return host.view().getModel().getValue(field);
    }

    protected Object value(String field, int row) {
        return host.view().getModel().getValue(field, row);
    }

    /** Each row of an entry as its fields' printed values joined by spaces. */
    protected List<String> entryRows(String entry, String... fields) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < host.view().getModel().getEntryRowCount(entry); i++) {
            StringBuilder sb = new StringBuilder();
            for (String field : fields) {
                // Values are joined by single spaces, with no leading space before the first.
                sb.append(sb.length() == 0 ? "" : " ").append(ScriptHost.text(value(field, i)));
            }
            rows.add(sb.toString());
        }
        return rows;
    }
}
