/*
 * Declares the public class SendDriverLocationOffline, which has no fields or methods.
 */
package smart.webservices;

public class SendDriverLocationOffline {
}
