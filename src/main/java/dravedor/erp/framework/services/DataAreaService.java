package dravedor.erp.framework.services;

/**
 * 账套服务
 *
 */
public interface DataAreaService {
}
