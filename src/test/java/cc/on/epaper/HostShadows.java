/*
 * Robolectric shadows for the app's nested-activity screens and its XML feed. ParentActivity reads
 * the real mParent field so a child embedded in an ActivityGroup or TabActivity reports its host,
 * and sends finish() there; GroupActivity and Tabs apply this to those two classes. The empty
 * TabHost and TabSpec shadows and the sandbox check answering false take part in the same setup.
 * XmlParse replaces android.util.Xml.parse(String, ContentHandler) with a JDK SAX reader.
 */
package cc.on.epaper;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.util.Xml;
import android.widget.TabHost;

import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * Host-side shadows that let ActivityGroup and TabActivity run the framework's own code under
 * Robolectric, as ../shared/BUILD-NOTES.md describes.
 */
public final class HostShadows {

	@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
	public static class SandboxAuthority {
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
			return false;
		}
	}

	@Implements(Activity.class)
	public static class ParentActivity extends ShadowActivity {
		@RealObject
		Activity realActivity;

		@Implementation
		@Override
		public Activity getParent() {
			// Read by reflection from the real Activity, so an embedded child reports the host the
			// framework assigned to it.
			return ReflectionHelpers.getField(realActivity, "mParent");
		}

		/** As on Android, a child's finish() goes to its parent's finishFromChild. */
		@Implementation
		@Override
		protected void finish() {
			if (getParent() != null) getParent().finishFromChild(realActivity);
			else super.finish();
		}
	}

	@Implements(ActivityGroup.class)
	public static class GroupActivity extends ParentActivity {
	}

	@Implements(TabActivity.class)
	public static class Tabs extends ParentActivity {
	}

	@Implements(TabHost.class)
	public static class TabHostShadow extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class TabSpecShadow {
	}

	/** Android parses with its native Expat, which the host lacks; the JDK's SAX parser stands in. */
	@Implements(Xml.class)
	public static class XmlParse {
		@Implementation
		protected static void parse(String xml, ContentHandler handler) throws Exception {
			// A new reader is built on each call; any parse error reaches the caller through the
			// declared Exception.
			XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
			reader.setContentHandler(handler);
			reader.parse(new InputSource(new StringReader(xml)));
		}
	}
}
