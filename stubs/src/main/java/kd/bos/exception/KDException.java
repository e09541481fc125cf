// 宿主平台替身（stand-in for the host platform）：平台异常。
package kd.bos.exception;

public class KDException extends RuntimeException {
    public KDException(String message) {
        super(message);
    }
}
