package dravedor.erp.framework.exception;

/**
 * 本类定义了ERP应用的业务异常类型。
 * 
 */
public class ERPException extends RuntimeException {
    
    /** The Constant serialVersionUID. */
    private static final long serialVersionUID = -2426163519647912948L;
    
    private String errorCode;

    /**
     * This shadows Throwable's detail message. getMessage returns this field, so setMessage
     * changes what callers see, while the Throwable's own text stays as constructed.
     */
    private String message;

    /**
     * The Constructor.
     * 
     * @param message the message
     */
    public ERPException(String message) {
        // Message-only exceptions default to INFO, and those carrying a cause default to ERROR.
        super(message);
        this.type = ERPExceptionType.INFO;
        setMessage(message);
    }

    /**
     * The Constructor.
     * 
     * @param type the type
     * @param message the message
     */
    public ERPException(ERPExceptionType type, String message) {
        super(message);
        this.type = type;
        setMessage(message);
    }

    /**
     * The Constructor.
     * 
     * @param cause the cause
     */
    public ERPException(Throwable cause) {
        super(cause);
        this.type = ERPExceptionType.ERROR;
        // super.getMessage() is Throwable's text, which is the cause's toString() here.
        // getMessage() would return this still-null field instead.
        setMessage(super.getMessage());
    }

    /**
     * The Constructor.
     * 
     * @param type the type
     * @param cause the cause
     */
    public ERPException(ERPExceptionType type, Throwable cause) {
        super(cause);
        this.type = type;
        setMessage(super.getMessage());
    }

    /**
     * The Constructor.
     * 
     * @param message the message
     * @param cause the cause
     */
    public ERPException(String message, Throwable cause) {
        super(message, cause);
        setMessage(message);
        this.type = ERPExceptionType.ERROR;
    }

    /**
     * The Constructor.
     * 
     * @param type the type
     * @param message the message
     * @param cause the cause
     */
    public ERPException(ERPExceptionType type, String message, Throwable cause) {
        super(message, cause);
        setType(type);
        setMessage(message);
    }

    /** The exception type. */
    private ERPExceptionType type = ERPExceptionType.INFO;

    /**
     * Gets the type.
     * 
     * @return the type
     */
    public ERPExceptionType getType() {
        return type;
    }

    /**
     * Sets the type.
     * 
     * @param type the new type
     */
    public void setType(ERPExceptionType type) {
        this.type = type;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    @Override
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
    
}
