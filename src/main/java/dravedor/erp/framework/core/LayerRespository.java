package dravedor.erp.framework.core;

import java.io.File;

/**
 * 层仓库：层文件的存放位置，可配置为文件系统、MinIO或实现本接口的类
 *
 * LayerLocator.getLayersRoot()经由注册的层仓库取得层根目录
 */
public interface LayerRespository {

	/**
	 * 层根目录：本地可读的目录，其下为各层（sys、dvd、ent、app、plg、ext）
	 *
	 * 文件系统仓库直接返回&lt;g3.dir&gt;/Project/Server/Layers；其它仓库把层取到本地目录后返回该目录
	 */
	File getLayersRoot();
}
