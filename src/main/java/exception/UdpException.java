package exception;

public class UdpException extends Exception {
    public UdpException(String message) {
        super(message);
    }
}
