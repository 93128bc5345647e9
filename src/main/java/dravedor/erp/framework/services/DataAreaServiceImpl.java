package dravedor.erp.framework.services;

/**
 * 账套服务实现
 *
 */
public class DataAreaServiceImpl implements DataAreaService {
}
