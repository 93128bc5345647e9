package dravedor.erp.framework.core;

public class LayerValidatorImpl implements LayerValidator {
}
