/*
 * Holds one resource's path, size and last-modified time as given to the constructor, and derives
 * its name from the path.
 */
package dravedor.erp.framework.resource;

class ResourceItemImpl implements ResourceItem {
    private String path;
    private long lastModifiedTime;
    private long sizeBytes;

    public ResourceItemImpl(String path, long size, long lastModified){
        this.path = path;
        this.lastModifiedTime = lastModified;
        this.sizeBytes = size;
    }

    @Override
    public String getName() {
        // The name is the trimmed text after the last "/", e.g. " /img/a.png " gives "a.png"; a
        // path ending in "/" gives an empty name.
        String name = path.trim();
        if(name.indexOf("/")!=-1){
            name = name.substring(name.lastIndexOf("/")+1);
        }
        return name;
    }

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public long lastModified() {
        return lastModifiedTime;
    }

    @Override
    public long size() {
        return sizeBytes;
    }
}
