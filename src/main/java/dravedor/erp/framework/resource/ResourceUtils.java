package dravedor.erp.framework.resource;

import dravedor.erp.framework.core.ObjectContainer;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * 资源工具类，从{@link ResourceManager}能够满足功能的角度出发，提供便捷的静态访问方法
 * 
 */
public final class ResourceUtils {
    /**
     * 列出路径下的资源项（仅限文件夹下的一级子项，不递归包含目录）
     * 
     * @param path 路径字符串
     * @return 资源项集合
     */
    public static List<ResourceItem> listItems(String path) {
        return listItems(path, false);
    }

    /**
     * 列出路径下的资源项
     * 
     * @param path 路径字符串
     * @param recursive 是否需要遍历列出所有的子项
     * @return 资源项集合
     */
    public static List<ResourceItem> listItems(String path, boolean recursive) {
        // Results of the non-recursive listing always come first in the returned list.
        ResourceManager resourceManager = ObjectContainer.getInstance(ResourceManager.class);
        Collection<ResourceItem> files = resourceManager.listItems(path, false);
        List<ResourceItem> items = new ArrayList<>(files);
        if (recursive) {
            // Entries from the second listing whose path is not among the first results are
            // treated as folders. They are listed recursively, and their items are appended after
            // the direct ones.
            resourceManager.listItems(path, true).stream()
                    .filter(item -> files.stream().noneMatch(file -> file.getPath().equals(item.getPath())))
                    .forEach(folder -> items.addAll(listItems(folder.getPath(), true)));
        }
        return items;
    }

    /**
     * 将指定路径下的资源内容读出为字节数组
     * 
     * @param path 路径字符串
     * @return 字节数组
     */
    public static byte[] readItemByteArray(String path) {
        return ObjectContainer.getInstance(ResourceManager.class).getItemBytes(path);
    }

    /**
     * 将指定路径下资源内容读取为输入流
     * 
     * @param path 路径字符串
     * @return 输入流
     */
    public static InputStream readItemStream(String path) {
        return ObjectContainer.getInstance(ResourceManager.class).getItemStream(path);
    }

    /**
     * 将字节数组内容写入至指定路径
     * 
     * @param path 路径字符串
     * @param bytes 要写入的字节数组
     */
    public static void writeItemByteArray(String path, byte[] bytes) {
        ObjectContainer.getInstance(ResourceManager.class).putItem(path, bytes);
    }

    /**
     * 将输入流内容写入至指定路径
     * 
     * @param path 路径字符串
     * @param istream 要写入的字节输入流
     */
    public static void writeItemStream(String path, InputStream istream) {
        ObjectContainer.getInstance(ResourceManager.class).putItem(path, istream);
    }

    /**
     * 删除指定路径下的资源项
     * 
     * @param path 路径字符串
     */
    public static void deleteItem(String path) {
        ObjectContainer.getInstance(ResourceManager.class).removeItem(path);
    }

    /**
     * 复制资源项：提供从指定的源路径到目标路径的文件复制功能
     * 
     * @param srcPath 源路径字符串
     * @param destPath 目标路径字符串
     */
    public static void copyItem(String srcPath, String destPath) {
        ObjectContainer.getInstance(ResourceManager.class).copyItem(srcPath, destPath);
    }

    /**
     * 移动资源项：提供从指定的源路径到目标路径的文件移动功能
     * 
     * @param srcPath 源路径字符串
     * @param destPath 目标路径字符串
     */
    public static void moveItem(String srcPath, String destPath) {
        ObjectContainer.getInstance(ResourceManager.class).moveItem(srcPath, destPath);
    }

    /**
     * 判断指定路径下的资源是否存在
     * 
     * @param path 路径字符串
     * @return 如果路径存在则返回true，否则返回false
     */
    public static boolean exists(String path) {
        return ObjectContainer.getInstance(ResourceManager.class).exists(path);
    }

    /**
     * 添加可公开只读的资源路径：允许无需登录即可获取的资源路径
     * 
     * @param path 支持Java正则语法的路径
     */
    public static void addPublicReadPath(String path) {
        // Blank patterns are dropped before they reach the servlet's list.
        if (StringUtils.isBlank(path)) {
            return;
        }
        ResourceServlet.addPublicReadPath(path);
    }

    /**
     * 添加临时公开只读的资源路径：允许无需登录即可从{@linkplain TemporaryResourceServlet}获取的资源路径
     * 
     * @param path 支持Java正则语法的路径
     */
    public static void addTemporaryPublicReadPath(String path) {
        if (StringUtils.isBlank(path)) {
            return;
        }
        // Duplicates are found by exact string equality, not by what the pattern matches. The list
        // is consulted on every anonymous request to TemporaryResourceServlet.
        if (!TemporaryResourceServlet.temporaryPublicReadPaths.contains(path)) {
            TemporaryResourceServlet.temporaryPublicReadPaths.add(path);
        }
    }
}
