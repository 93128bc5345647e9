/*
 * Registry of form proxies, keyed by name in a concurrent map. A lookup for a form returns, as a
 * read-only list, every registered proxy whose supports check accepts that form, in the map's
 * iteration order.
 */
package dravedor.erp.gotmodel.form;

import edu.emory.mathcs.backport.java.util.Collections;

import dravedor.erp.gotmodel.gotnode.GOT_Form;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public class DravedorFormProxyManagerImpl implements DravedorFormProxyManager{
    private Map<String,DravedorFormProxy> proxies = new ConcurrentHashMap<>();
    
    @Override
    public void addProxy(String name, DravedorFormProxy proxy) {
        Objects.requireNonNull(name,"DravedorFormProxy实例名称不允许为空");
        Objects.requireNonNull(proxy,"DravedorFormProxy实例不允许为空");
        // Adding under a name that is already registered replaces the earlier proxy.
        this.proxies.put(name, proxy);
    }

    @Override
    public List<DravedorFormProxy> getProxys(GOT_Form form) {
        Objects.requireNonNull(form,"GOT_Form不允许为空");
        // Streams over the concurrent map's values, so adding or removing proxies during the call
        // does not throw; the result may be empty.
        List proxyList = this.proxies.values().stream()
                                .filter(proxy -> proxy.supports(form))
                                .collect(Collectors.toList());
        return Collections.unmodifiableList(proxyList);
    }

    @Override
    public void removeProxy(String proxyName) {
        // Removing an unknown name does nothing; a null name is rejected by ConcurrentHashMap with
        // a NullPointerException.
        this.proxies.remove(proxyName);
    }
    
}
