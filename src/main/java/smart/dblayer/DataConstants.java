/*
 * Holds the database version, directory and file name; the private constructor prevents
 * instantiation.
 */
package smart.dblayer;

public class DataConstants
{

	public static final int DATABASE_VERSION = 2;

	public static final String DATABASE_PATH = "/sdcard";

	public static final String DATABASE_NAME = "Smart_ServiceProvider.db";

	private DataConstants()
	{
	}
}
