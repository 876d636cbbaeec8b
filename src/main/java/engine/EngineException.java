/*
 * Unchecked exception that carries a numeric errorCode with its message; the no-argument form
 * leaves the code 0.
 */
package engine;

/**
 * 引擎异常类，用户可以自定义错误的ID和描述。
 */
public class EngineException extends RuntimeException {

	/**
	 * 异常代码。
	 */
	public int errorCode;

	public EngineException() {
	}

	public EngineException(int code, String msg) {
		super(msg);
		this.errorCode = code;
	}

}
