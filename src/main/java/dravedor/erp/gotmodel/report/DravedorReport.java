package dravedor.erp.gotmodel.report;

import dravedor.erp.gotmodel.form.remote.CommandArg;

/**
 * 报表调用
 */
public class DravedorReport {

    public static String callReport(String strCondition, CommandArg arg) {
        throw new UnsupportedOperationException("see issue: J21");
    }

}
