/*
 * Shows one of three screens in the R.id.screen container, Home, Data or Log, switched by three
 * buttons, and runs the speaker and message consumer for the activity's life. onCreate reuses the
 * fragments the manager restored under the tags screen0 to screen2. It adds any missing ones
 * hidden, in one transaction, and only then shows screen 0. onDestroy stops the two in the reverse
 * order of start-up.
 */
package org.ralverex.sportygo.ui;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import org.ralverex.sportygo.R;
import org.ralverex.sportygo.log.LogFragment;
import org.ralverex.sportygo.samsung.MessageConsumer;
import org.ralverex.sportygo.service.Speaker;

/**
 * The phone companion's start: hosts the Home, Data and Log screens, one at a time.
 */
public class MainActivity extends FragmentActivity {
    private final Fragment[] mScreens = new Fragment[3];
    private final Speaker mSpeaker = new Speaker();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone);

        // The screens stay added while hidden, so that they keep receiving data.
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        for (int i = 0; i < mScreens.length; i++) {
            // After a recreation the manager has already restored each tagged fragment, so adding
            // it again would put a second copy in the container.
            mScreens[i] = manager.findFragmentByTag("screen" + i);
            if (mScreens[i] == null) {
                mScreens[i] = i == 0 ? HomeFragment.newInstance() : i == 1 ? DataFragment.newInstance(null, null) : new LogFragment();
                transaction.add(R.id.screen, mScreens[i], "screen" + i).hide(mScreens[i]);
            }
        }
        // commitNow rather than commit, so the fragments are attached before showScreen runs its
        // own transaction on them.
        transaction.commitNow();
        showScreen(0);

        findViewById(R.id.button_home).setOnClickListener(view -> showScreen(0));
        findViewById(R.id.button_data).setOnClickListener(view -> showScreen(1));
        findViewById(R.id.button_log).setOnClickListener(view -> showScreen(2));

        mSpeaker.init(getApplicationContext());
        MessageConsumer.init(this);
    }

    @Override
    protected void onDestroy() {
        MessageConsumer.done();
        mSpeaker.done();
        super.onDestroy();
    }

    /**
     * Index 0 to 2 shows that fragment and hides the others; any other index hides all three.
     */
    private void showScreen(int index) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        for (int i = 0; i < mScreens.length; i++) {
            if (i == index) {
                transaction.show(mScreens[i]);
            } else {
                transaction.hide(mScreens[i]);
            }
        }
        transaction.commitNow();
    }
}
