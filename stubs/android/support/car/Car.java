/*
 * Stand-in for the car host's connection (Android Auto's car library), which no reachable
 * registry serves. It holds only the members this project calls; its connected state is what
 * connect() and disconnect() made it.
 */
package android.support.car;

public class Car
{
    private boolean m_Connected;

    public void connect()
    {
        m_Connected = true;
    }

    public void disconnect()
    {
        m_Connected = false;
    }

    public boolean isConnected()
    {
        return m_Connected;
    }
}
