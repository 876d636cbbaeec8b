package platform;

/**
 * Receives what the store platform asks of the game: "InitializeConfig" with name, type and value
 * triples, or "RestartGame".
 */
public interface Actionable {
	void putAction(Object[] action);
}
