/*
 * Turns GOT entities into JSON text: the whole model, a single entity of a given kind, or a
 * solution's main menu. GOTManagerImpl uses the whole-model form for its byte export.
 */
package dravedor.erp.gotmodel.gotnode;

/**
 * GOT实体转换为JSON
 */
public interface GOTJSONTranslator {

    /**
     * 全量GOT模型JSON
     */
    String translator();

    String translator(GOT_Enum entity);

    String translator(GOT_DataType entity);

    String translator(GOT_Table entity);

    String translator(GOT_Form entity);

    String translator(GOT_MenuItem entity);

    String translator(GOT_Menu entity);

    /**
     * 解决方案的MainMenu JSON，solutionName为空时包含全部菜单
     */
    String translatorSolutionMainMenu(String solutionName);
}
