/*
 * Lets the user browse a two-level menu of statistics pages read from an optional XML resource
 * named webdata, and opens each page in an embedded WebView. The resource is parsed into a tree of
 * Node objects: a root, its rows, and each row's leaf children, which carry a URL. A stack of
 * nodes records the path: tapping a row pushes it and lists its children, and tapping a leaf hides
 * the list and loads its URL. Back leaves web mode first, then pops the stack, closing the
 * activity once the root is popped. When the app has no such resource, it shows a message and
 * closes.
 */
package com.lee.news.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.lee.analytics.events.UIViewEvent;
import com.lee.news.BuildConfig;
import com.lee.news.R;
import com.lee.util.LogUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Stack;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class StatisticsActivity extends NewsReaderSlidingActivity{

    private static final String TAG = LogUtils.makeLogTag("StatisticsActivity");

	protected Boolean isWebMode;

	protected ListView listView;
	protected WebView webView;
	/**
	 * The top node is the one whose children are listed; an empty stack means the user has gone
	 * back past the root.
	 */
	protected Stack<Node> viewStack;

    private int webDataId;
	
	public StatisticsActivity() {
		this.viewStack = new Stack<Node>();
	}

	@Override
	@SuppressLint("SetJavaScriptEnabled")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_statistics);

        // getIdentifier returns 0 when the package has no webdata XML resource, which selects the
        // else branch.
        this.webDataId = getResources().getIdentifier("webdata", "xml", BuildConfig.APPLICATION_ID);
        if (webDataId != 0) {
            tracker.track(new UIViewEvent(StatisticsActivity.class, "/statistics"));

            this.listView = (ListView)findViewById(R.id.statList);
            this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // List positions match the order of the top node's children, because the
                    // adapter is built from getChildrenTitles.
                    Node selected = StatisticsActivity.this.viewStack.peek()._Children.get(position);
                    if (selected.isLeaf()) {

                        tracker.track(new UIViewEvent(StatisticsActivity.class, selected._url));
                        isWebMode = true;
                        StatisticsActivity.this.listView.setVisibility(View.GONE);
                        // clearView blanks the previous page before the new URL loads.
                        StatisticsActivity.this.webView.clearView();
                        StatisticsActivity.this.webView.loadUrl(selected._url);
                    } else {
                        StatisticsActivity.this.viewStack.push(selected);
                        StatisticsActivity.this.listView.setAdapter(new ArrayAdapter<String>(
                            StatisticsActivity.this,
                            android.R.layout.simple_list_item_1,
                            selected.getChildrenTitles()));
                    }
                }
            });

            // Placeholder with no children, kept if parsing throws, so the list starts empty
            // instead of failing.
            Node rootNode = new Node("", "", new ArrayList<Node>());
            try {
                rootNode = this.getWebData(this);
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            this.viewStack.push(rootNode);
            this.listView.setAdapter(new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1,
                rootNode.getChildrenTitles()));

            this.webView = (WebView)findViewById(R.id.statWebView);
            this.webView.getSettings().setJavaScriptEnabled(true);
            this.webView.setWebViewClient(new BadgerBeatWebViewClient());

            this.isWebMode = false;
        } else {
            Toast.makeText(this, "This application doesn't implement Statistics.", Toast.LENGTH_SHORT)
                .show();
            tracker.trackError("StatisticsActivity; no web data", false);
            LogUtils.LOGE(TAG, "StatisticsActivity; no web data");
            this.finish();
        }
	}

	/**
	 * Walks the webdata XML with a pull parser, using curNodeLevel (R root, P row, C child) and
	 * curDataType (T title, U URL) to decide which field each text event fills. For Root > Title
	 * Stats, Rows > Item > Title Schools, Children > Item with Title A and URL u: Stats becomes
	 * rootName, Schools becomes parentName, and A and u become the child's fields. Closing that
	 * child Item makes a leaf, closing the row Item makes a row holding it, and closing Root makes
	 * the root over all rows.
	 */
	private Node getWebData(Activity activity) throws XmlPullParserException, IOException {
		Resources res = activity.getResources();
		XmlResourceParser xpp = res.getXml(this.webDataId);

		// Skips the START_DOCUMENT event so the loop begins at the first tag.
		xpp.next();
		int eventType = xpp.getEventType();

		String rootName = "";
		String parentName = "";
		String childName = "";
		String childURL = "";

		String curNodeLevel = "";
		String curDataType = "";

		ArrayList<Node> children = new ArrayList<Node>();
		ArrayList<Node> rows = new ArrayList<Node>();
		
		Node root = null;

		while (eventType != XmlPullParser.END_DOCUMENT) {
			 if(eventType == XmlPullParser.START_TAG) {
				String val = xpp.getName();
				if (val.equals("Root")) {
					curNodeLevel = "R";
				}
				else if (val.equals("Rows")) {
					curNodeLevel = "P";
				}
				else if (val.equals("Children")) {
					curNodeLevel = "C";
				}
				else if (val.equals("Title")) {
					curDataType = "T";
				}
				else if (val.equals("URL")) {
					curDataType = "U";
				}
			 } else if(eventType == XmlPullParser.END_TAG) {
				String val = xpp.getName();
				if (	val.equals("Item") &&
						curNodeLevel.equals("C")) {
					
					Node child = new Node(childName, childURL, null);
					children.add(child);
				}
				else if (	val.equals("Item") &&
							curNodeLevel.equals("P")) {
					// A copy is needed because children is cleared right after this and reused for
					// the next row.
					ArrayList<Node> childrenClone = (ArrayList<Node>) children.clone();
					Node row = new Node(parentName, "", childrenClone);
					rows.add(row);
					children.clear();
				} else if (val.equals("Root")) {
					root = new Node(rootName, "", rows);
				} else if (val.equals("Children")) {
					curNodeLevel = "P";
				} else if (val.equals("Rows")) {
					curNodeLevel = "R";
				}
		     } else if(eventType == XmlPullParser.TEXT) {
				String textValue = xpp.getText();
				// Text is routed by the last Title or URL tag opened and by the current level.
				if (curDataType.equals("T")) {
					if (curNodeLevel.equals("R")) {
						rootName = textValue;
					} else if (curNodeLevel.equals("P")) {
						parentName = textValue;
					} else if (curNodeLevel.equals("C")) {
						childName = textValue;
					}
				}
				else if (curDataType.equals("U")) {
					childURL = textValue;
				}
		     }
			eventType = xpp.next();
		}
		
		// Stays null if the document has no closing Root tag.
		return root;

	}

    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// In web mode, Back only returns to the list and does not pop the stack.
			if (this.isWebMode) {
				this.isWebMode = false;
				this.listView.setVisibility(View.VISIBLE);
				this.webView.setVisibility(View.GONE);
			} else {
				this.viewStack.pop();
				if (this.viewStack.isEmpty()) {
					// Popping the root empties the stack and closes the activity.
					super.finish();
				} else {
					Node current = this.viewStack.peek();
	                this.listView.setAdapter(new ArrayAdapter<String>(this,
	        		                android.R.layout.simple_list_item_1,
	        		                current.getChildrenTitles()));
				}
			}
			result = true;
		} else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
	}

	private class BadgerBeatWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Loading links in the same view and returning true keeps navigation inside this
			// screen instead of handing it to an external browser.
			view.loadUrl(url);
			return true;
		}
		
		@Override
		public void onPageFinished (WebView view, String url) {
			// Because of this check, a page that finishes loading after Back has left web mode
			// stays hidden.
			if (StatisticsActivity.this.isWebMode) {
				StatisticsActivity.this.webView.setVisibility(View.VISIBLE);
			}
		}
	}

	private class Node {

		public String _title;
		public String _url;
		public ArrayList<Node> _Children;

		public Node (String title, String url, ArrayList<Node> Children) {
			this._title = title;
			this._url = url;
			this._Children = Children;
		}

		/**
		 * Only nodes built from child Items have null children; rows and the root always get a
		 * list, even an empty one.
		 */
		public boolean isLeaf() {
			return (this._Children == null);
		}

		/**
		 * Returns null for a leaf; only the root and rows, which always have a list, are passed to
		 * the adapters.
		 */
		public String[] getChildrenTitles() {
			String[] titles;
			if (this._Children == null) {
				titles = null;
			} else {
				titles = new String[this._Children.size()];
				for (int i = 0; i < this._Children.size(); i++) {
					titles[i] = this._Children.get(i)._title;
				}
			}
			return titles;
		}
	}
}
