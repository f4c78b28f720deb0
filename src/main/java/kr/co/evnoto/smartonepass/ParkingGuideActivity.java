/*
 * Shows the parking guide layout and provides a click handler that disables the clicked view for
 * 200 ms and, for the back view, acts like the system back button.
 */
package kr.co.evnoto.smartonepass;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Timer;
import java.util.TimerTask;

public class ParkingGuideActivity extends AppCompatActivity implements View.OnClickListener
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_parking_guide);
    }

    @Override
    public void onClick(final View view)
    {
        // 이중 클릭 방지
        view.setEnabled(false);

        // Re-enables the view on the UI thread after 200 ms, so taps during that window are
        // dropped.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {

                Runnable runnable = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            view.setEnabled(true);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                };

                runOnUiThread(runnable);
            }
        }, 200);

        // Goes through onBackPressed, so this screen closes the same way as with the system back
        // key.
        if( view.getId() == R.id.back )
        {
            onBackPressed();
        }
    }
}
