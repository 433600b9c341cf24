/*
 * Declares a class in the database layer with no fields or methods.
 */
package smart.dblayer;

public class AllEmployeesDao
{
}
