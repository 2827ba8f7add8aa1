package com.github.telbevio.aamirror_plus;

import android.app.Activity;
import android.os.Bundle;
import android.support.car.Car;

/**
 * The activity that the car host starts. While it runs, its car connection stays in the static
 * m_Car, where the settings read whether a car is connected.
 */
public class MainCarActivity extends Activity
{
    static Car m_Car;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        m_Car = new Car();
        m_Car.connect();
    }

    @Override
    protected void onDestroy()
    {
        m_Car.disconnect();
        super.onDestroy();
    }
}
