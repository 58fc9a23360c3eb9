package com.welrera.xmsg;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    @Test
    public void phoneSignInReachesTheGridAsThatOwner() {
        String uid = TestSupport.signIn("+15551234567");
        HomeActivity home = TestSupport.start(HomeActivity.class);
        RecyclerView grid = home.findViewById(R.id.grid);
        assertEquals(13, grid.getAdapter().getItemCount());
        Map<?, ?> tokens = (Map<?, ?>) TestSupport.read("tokens/" + uid);
        assertEquals(home.getSharedPreferences("pref", 0).getString("token", ""), tokens.get("android"));
    }
}
