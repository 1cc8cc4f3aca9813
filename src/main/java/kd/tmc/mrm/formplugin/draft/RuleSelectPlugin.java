/*
 * Runs a dialog that lets the user pick a conversion rule and hands the choice back to the form
 * that opened it. Before binding, it loads the rules between the source and target entities passed
 * in the show parameters. It keeps the enabled rules that match the source entity, fills the
 * "rule" combo with them and stores an id-to-name map in the page cache. A caller may preselect a
 * rule and lock the field. On OK the chosen id and its name go back to the parent and the dialog
 * closes.
 */
package kd.tmc.mrm.formplugin.draft;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class RuleSelectPlugin extends AbstractFormPlugin {

    /**
     * The BOTP source number and the target number choose which rules are loaded, while the plain
     * source number is used only to filter them.
     */
    public static final String SOURCE_ENTITY_NUMBER = "sourceEntityNumber";
    public static final String SOURCE_BOTP_ENTITY_NUMBER = "sourceBotpEntityNumber";
    public static final String TARGET_ENTITY_NUMBER = "targetEntityNumber";

    public static final String RULE_CACHE = "rulevalues";
    public static final String RULE_ID = "ruleid";
    public static final String RULE_TEXT = "ruletext";

    /**
     * Custom param holding a Boolean; when true, the preselected rule cannot be changed.
     */
    public static final String PRESET = "preset";


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Combo items are loaded before any preset id is assigned, so that the id can match one of
        // the loaded items.
        this.buildRuleComb();

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        if(customParams.containsKey(RULE_ID)){
            String ruleId = (String)customParams.get(RULE_ID);
            this.getModel().setValue("rule",ruleId);
        }
        if(customParams.containsKey(PRESET)){
            // The value is unboxed by a cast, so the caller must pass a Boolean.
            boolean preset = (boolean)customParams.get(PRESET);
            this.getView().setEnable(!preset,"rule");
        }
    }

    /**
     * 构造下推规则
     */
    private void buildRuleComb(){
        String sourceEntityNumber = (String)this.getView().getFormShowParameter().getCustomParam(SOURCE_ENTITY_NUMBER);
        String sourceBotpEntityNumber = (String)this.getView().getFormShowParameter().getCustomParam(SOURCE_BOTP_ENTITY_NUMBER );
        String targetEntityNumber = (String)this.getView().getFormShowParameter().getCustomParam(TARGET_ENTITY_NUMBER);

        List<ConvertRuleElement> rules = ConvertMetaServiceHelper.loadRules(sourceBotpEntityNumber, targetEntityNumber);

        // 过滤规则 保留启用且匹配源单的规则
        rules = rules.stream().filter(rule -> {
            // A rule is kept when it is enabled and the source entity number equals either its
            // source entity or the source layout of its link policy. For example, a rule from
            // entity A with layout B passes for a source number of A or of B.
            return rule.isEnabled() && (sourceEntityNumber.equals(rule.getSourceEntityNumber())||sourceEntityNumber.equals(rule.getLinkEntityPolicy().getSourceLayout()));
        }).collect(Collectors.toList());
        //构建规则下拉
        List<ComboItem> ruleItems = new ArrayList(rules.size());
        Map<String,String> ruleMap = new HashMap(1);
        for (ConvertRuleElement rule : rules) {
            ComboItem ruleItem = new ComboItem();
            ruleItem.setValue(rule.getId());
            ruleItem.setCaption(rule.getName());
            ruleItems.add(ruleItem);
            ruleMap.put(rule.getId(), rule.getName().getLocaleValue());
        }
        ComboEdit ruleEditor = (ComboEdit)this.getView().getControl("rule");
        ruleEditor.setComboItems(ruleItems);

        // The id-to-name map goes into the page cache as JSON so the later OK click can find the
        // caption of the selected id.
        this.getView().getPageCache().put(RULE_CACHE, SerializationUtils.toJsonString(ruleMap));
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        String key = control.getKey().toLowerCase();

        if("btnok".equals(key)){
            String ruleId = (String) this.getModel().getValue("rule");
            //未指定
            if(EmptyUtil.isEmpty(ruleId)){
                // With no rule selected, the dialog shows a tip and stays open.
                this.getView().showTipNotification(ResManager.loadKDString("请选择转换规则。","RuleSelectPlugin_1","tmc-mrm-formplugin", new Object[0]));
                return;
            }

            String rules = this.getView().getPageCache().get(RULE_CACHE);
            Map<String,String> ruleMap = SerializationUtils.fromJsonString(rules,Map.class);

            Map<String,String> map = new HashMap<>();
            map.put(RULE_ID,ruleId);
            // The name comes from the cached map, so an id that was not in the list built at bind
            // time returns a null text.
            map.put(RULE_TEXT,ruleMap.get(ruleId));
            this.getView().returnDataToParent(map);
            this.getView().close();
        }
    }
}
