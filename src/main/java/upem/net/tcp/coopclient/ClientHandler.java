/*
 * Declares an empty public class with no fields or methods.
 */
package upem.net.tcp.coopclient;

public class ClientHandler {

}
