package cn.com.hl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.GridView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.com.hl.activity.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void firstRunGoesThroughGuideAndWelcomeToHomeWithServerData() throws Exception {
		Host.server().reset();
		MainActivity home = Start.run(new ArrayList<File>());
		assertTrue(((GridView) home.findViewById(R.id.fragment_index_gridview)).getCount() > 0);
		assertEquals("新鲜水果", ((TextView) home.findViewById(R.id.fragment_index_title1)).getText().toString());
	}
}
