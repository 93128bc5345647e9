/*
 * Registry of form proxies kept under names: proxies are added and removed by name, and looked up
 * for a given form.
 */
package dravedor.erp.gotmodel.form;

import dravedor.erp.gotmodel.gotnode.GOT_Form;

import java.util.List;

/**
 * 画面代理的注册管理
 */
public interface DravedorFormProxyManager {

    public void addProxy(String name, DravedorFormProxy proxy);

    /**
     * 获取支持该画面的代理（不可修改的列表）
     */
    public List<DravedorFormProxy> getProxys(GOT_Form form);

    public void removeProxy(String proxyName);

}
