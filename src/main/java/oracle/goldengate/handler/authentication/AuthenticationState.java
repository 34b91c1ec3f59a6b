package oracle.goldengate.handler.authentication;

/**
 * Holds the state of the authentication process.
 */
public class AuthenticationState {
	
	/**
	 * Static, so the flag is shared by every caller in the class loader and has no per-session
	 * scope.
	 */
	private static boolean isAuthenticated = false;
	
	/**
	 * Returns the statuc of authentication
	 */
	public static boolean isAuthenticated(){
		return isAuthenticated;
	}
	
	/**
	 * Sets is authenticated flag to true
	 */
	public static void setIsAuthenticated(){
		// There is no way to set the flag back to false once it is true.
		isAuthenticated = true;
	}
}
