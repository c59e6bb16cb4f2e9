/*
 * Receives a fired event name and its data; the bus ignores the returned int.
 */
package cn.soldevex.edu.client.event;

public interface ClClientEventListener
{
    public int onClientEvent(String event, String data);
}
