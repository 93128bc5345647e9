/*
 * Collects command tasks for the client in order; appendCommandResult adds another result's tasks
 * after the existing ones.
 */
package dravedor.erp.gotmodel.form.remote;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 服务调用后交由客户端执行的命令任务
 */
public class CommandResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<Object> commandTasks = new ArrayList<>();

    /**
     * Returns the live list, so tasks added through it become part of this result.
     */
    public List<Object> getCommandTasks() {
        return this.commandTasks;
    }

    /**
     * 追加另一个结果的命令任务
     */
    public void appendCommandResult(CommandResult commandResult) {
        this.commandTasks.addAll(commandResult.getCommandTasks());
    }

}
