package com.norberex.dlttr;

/**
 * A screen that holds a connection to the accounts database.
 */
public interface DatabaseConnection {

	public void openConnection();

	public void closeConnection();

	public DatabaseProvider getProvider();
}
