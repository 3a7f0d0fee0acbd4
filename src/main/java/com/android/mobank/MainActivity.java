/*
 * Home screen of a phone catalogue. On creation it sets the font on the navigation labels and
 * wires them to their screens. It builds a side drawer whose first two entries depend on a stored
 * "userid" preference. It shows the newest and most-commented phones from a local SQLite database
 * as HTML inside a WebView. Taps in that page reach Java through the JsBridge object exposed as
 * "app". The drawer's update entry runs ModelUpdateTask, which downloads two JSON payloads,
 * inserts phones not yet stored, refills top_models, reports how many phones were added, and then
 * reloads the WebView.
 */
package com.android.mobank;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.mobank.adapters.DrawerListAdapter;
import com.android.mobank.classes.Comment;
import com.android.mobank.classes.DatabaseHelper;
import com.android.mobank.classes.MyApplication;
import com.yektamaram.mobank.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
	/**
	 * Shared handle reopened by execSql, isPhoneSaved and loadWebContent; the two HTML builders
	 * read through whichever handle loadWebContent opened, so they only work while it is open.
	 */
	SQLiteDatabase database;
	DatabaseHelper dbHelper;
	/**
	 * Number of phone inserts in the current update. execSql increments it for calls tagged
	 * "phone" before the statement runs, onPreExecute resets it to 0, and showResult reads it.
	 */
	Integer newModelCount = 0;
	SharedPreferences prefs;

	private DrawerListAdapter menuAdapter;
	private ArrayList<Comment> menuItems;
	private ListView drawerList;
	private DrawerLayout drawerLayout;

	/**
	 * Set in onCreate; getInstance returns null before the first creation and afterwards the most
	 * recently created activity.
	 */
	static MainActivity instance;

	public static MainActivity getInstance() {
		return instance;
	}

	/**
	 * Returns true as soon as getActiveNetworkInfo gives any NetworkInfo, and false only when it
	 * gives null.
	 */
	private boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService( Context.CONNECTIVITY_SERVICE );

		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if( netInfo != null ) {
			return true;
		}
		return false;
	}

	/**
	 * Rebuilds the drawer list from scratch. With a stored userid above 0 the first two entries
	 * use icon_profile and icon_logout; otherwise they use icon_profile and icon_register. The
	 * same fallback applies if getInt throws, as it does when the key holds a non-int value.
	 */
	private void buildMenu() {
		menuItems = new ArrayList<Comment>();
		drawerLayout = (DrawerLayout) findViewById( R.id.drawer_layout );
		drawerList = (ListView) findViewById( R.id.list_slidermenu );

		try {
			if( prefs.getInt( "userid", 0 ) > 0 ) {
				menuItems.add( new Comment( "پروفایل کاربری", getApplicationContext().getResources().getIdentifier( "icon_profile", "drawable", getApplicationContext().getPackageName() ), "" ) );
				menuItems.add( new Comment( "خروج از حساب کاربری", getApplicationContext().getResources().getIdentifier( "icon_logout", "drawable", getApplicationContext().getPackageName() ), "" ) );
			} else {
				menuItems.add( new Comment( "ورود", getApplicationContext().getResources().getIdentifier( "icon_profile", "drawable", getApplicationContext().getPackageName() ), "" ) );
				menuItems.add( new Comment( "عضویت", getApplicationContext().getResources().getIdentifier( "icon_register", "drawable", getApplicationContext().getPackageName() ), "" ) );
			}
		} catch( Exception e ) {
			menuItems.add( new Comment( "ورود", getApplicationContext().getResources().getIdentifier( "icon_profile", "drawable", getApplicationContext().getPackageName() ), "" ) );
			menuItems.add( new Comment( "عضویت", getApplicationContext().getResources().getIdentifier( "icon_register", "drawable", getApplicationContext().getPackageName() ), "" ) );
		}

		// Entries at positions 2 to 5 are the same in both states (icon_compare, icon_update,
		// icon_money, icon_about), in the order ItemClickListener's switch expects.
		menuItems.add( new Comment( "مقایسه دو مدل", getApplicationContext().getResources().getIdentifier( "icon_compare", "drawable", getApplicationContext().getPackageName() ), "" ) );
		menuItems.add( new Comment( "بروزرسانی", getApplicationContext().getResources().getIdentifier( "icon_update", "drawable", getApplicationContext().getPackageName() ), "" ) );
		menuItems.add( new Comment( "حمایت مالی", getApplicationContext().getResources().getIdentifier( "icon_money", "drawable", getApplicationContext().getPackageName() ), "" ) );
		menuItems.add( new Comment( "درباره ما", getApplicationContext().getResources().getIdentifier( "icon_about", "drawable", getApplicationContext().getPackageName() ), "" ) );

		// A new adapter is attached on every call, so refreshMenu's notifyDataSetChanged acts on
		// this fresh adapter.
		menuAdapter = new DrawerListAdapter( getApplicationContext(), menuItems );
		drawerList.setAdapter( menuAdapter );
		drawerList.setOnItemClickListener( new ItemClickListener() );
	}

	/**
	 * Runs one statement with bound values on a freshly opened handle and closes it in every case.
	 * Errors are logged under "Fail 4" and swallowed, so callers cannot tell whether it ran. A tag
	 * of "phone" counts toward newModelCount and any other tag, such as "top", does not. is_phone
	 * must not be null.
	 */
	public void execSql( String query, String is_phone, Object... values ) {
		database = dbHelper.getReadableDatabase();

		try {
			if( is_phone.equals( "phone" ) ) {
				newModelCount++;
			}
			database.execSQL( query, values );
		} catch( Exception e ) {
			Log.e( "Fail 4", e.toString() );
		} finally {
			database.close();
		}
	}

	/**
	 * Returns true only when a phones row with this id exists; a query failure is swallowed and
	 * reads as false, so the caller treats the phone as new.
	 */
	public boolean isPhoneSaved( Integer id ) {
		boolean exist = false;
		database = dbHelper.getReadableDatabase();

		try {
			// id is an Integer, so the quoted literal holds digits only; LIMIT 1 stops at the
			// first match.
			Cursor cursor = database.rawQuery( "SELECT `id` FROM `phones` WHERE `id` = '" + id + "' Limit 1", null );
			if( cursor.moveToFirst() ) {
				cursor.close();
				database.close();
				exist = true;
			} else {
				cursor.close();
				database.close();
			}
		} catch( Exception e ) {}

		return exist;
	}

	/**
	 * Info dialog with a single button whose listener is empty; tapping it just dismisses the
	 * dialog.
	 */
	public void showDialog( String title, String msg ) {
		new AlertDialog.Builder( this )
			.setTitle( title )
			.setMessage( msg )
			.setPositiveButton( "بستن", new DialogInterface.OnClickListener() {
				@Override
				public void onClick( DialogInterface dialog, int which ) {}
			} )
			.setIcon( android.R.drawable.ic_dialog_info )
			.show();
	}

	/**
	 * Opens database, builds the whole page as one string, and closes the handle after loading.
	 * Both HTML builders run inside that window. JavaScript is enabled and JsBridge is registered
	 * as "app", which the page's showPhone function calls.
	 */
	public void loadWebContent() {
		database = dbHelper.getReadableDatabase();
		WebView webview = (WebView) findViewById( R.id.webNewModels );
		WebSettings settings = webview.getSettings();
		settings.setDefaultFontSize( 12 );
		settings.setDefaultTextEncodingName( "utf-8" );
		settings.setJavaScriptCanOpenWindowsAutomatically( true );
		settings.setPluginState( WebSettings.PluginState.ON );
		settings.setJavaScriptEnabled( true );
		webview.addJavascriptInterface( new JsBridge( this ), "app" );

		// Styles, the two tab headers and the opening of the 'last' list; the newest-phone tiles
		// are appended directly after this string.
		String htmlTop = "<html><meta http-equiv='Content-Type' content='text/html; charset=utf-8'><style>*,:before,:after { -moz-box-sizing: border-box; -webkit-box-sizing: border-box; box-sizing: border-box; }@font-face{ font-family: iransans; font-weight:normal; font-style:normal; src:url('file:///android_asset/font/iransans.ttf') format('truetype'); }html, body { margin: 0; padding: 0; font-size: small; font-family: iransans, tahoma; background: #444; }h1 { background: #e74c3c; float: right; width: 50%; text-align: center; direction: rtl; margin: 0; padding: 0px 0; display: block; font-weight: normal; font-size: 12px; }h1 span { background: #c0392b; padding: 8px 0; display: block; border-bottom: 2px solid #d65143; color: #efefef; transition: .1s }h1.active span { font-weight: bold; background: #e74c3c; border-bottom: 2px solid #fff; color: #fff; }.clear { clear: both; }.container { overflow-y: hidden; overflow-x: scroll; }.list { overflow: hidden; width: 2220px; padding: 10px 10px 0; }.list.hide { display: none; }.col { width: 100px; height: 100px; float: left; margin-right: 10px; background: #fff url( 'images/loader.gif' ) no-repeat center center; color: #333; text-align: center; padding: 6px; border-radius: 3px; }.col img { display: block; margin: 0 auto 5px auto; max-width: 90px; height: 84% }.col:last-child { margin: 0; }</style><body><h1 id='tab1' class='active' onclick='selectTab(1)'><span>جدیدترین ها</span></h1><h1 id='tab2' onclick='selectTab(2)'><span>تاپ ترین ها</span></h1><div class='clear'></div><div class='container'><div class='list' id='last'>";

		// Closes the 'last' list and adds the hidden 'top' list filled from getTopPhonesHtml. The
		// script defines showPhone, which forwards to app.showPhone, and selectTab, which swaps
		// the 'hide' and 'active' classes between the lists and the tab headers.
		String htmlBottom = "</div><div class='list hide' id='top'>" + getTopPhonesHtml() + "</div><script>var tab1 = document.getElementById('tab1'), tab2 = document.getElementById('tab2');var lastList = document.getElementById('last'), topList = document.getElementById('top');function showPhone( id, title ) { app.showPhone( id, title ); }function selectTab( id ) { if ( id == 2 ) { lastList.className ='list hide'; topList.className ='list'; tab1.className = ''; tab2.className = 'active'; } else { lastList.className ='list'; topList.className ='list hide'; tab1.className = 'active'; tab2.className = ''; } }</script></div></body></html>";

		String allHtml = htmlTop + getLatestPhonesHtml() + htmlBottom;

		webview.setScrollContainer( false );
		// Long presses are consumed and long-click and haptic feedback are turned off, so a long
		// press on the page triggers no default action.
		webview.setOnLongClickListener( new View.OnLongClickListener() {
			@Override
			public boolean onLongClick( View v ) {
				return true;
			}
		} );
		webview.setLongClickable( false );
		webview.setHapticFeedbackEnabled( false );
		webview.setVerticalScrollBarEnabled( false );
		webview.loadDataWithBaseURL( "file:///android_asset/", allHtml, "text/html", "utf-8", null );
		database.close();
	}

	public String getLatestPhonesHtml() {
		String html = "";

		try {
			Cursor cursor = database.rawQuery( "SELECT `id`, `title`, `image` FROM `phones` ORDER BY `id` DESC LIMIT 20", new String[] {} );
			if( cursor.getCount() != 0 ) {
				while( cursor.moveToNext() ) {
					String image_url = cursor.getString( 2 );
					if( !image_url.contains( "http://" ) ) {
						image_url = "phones/" + image_url;
					} else {
						if( isOnline() != true ) {
							image_url = "images/nophone.png";
						}
					}

					// The title is JSON-quoted to make a JavaScript string, then HTML-escaped for
					// the single-quoted onclick attribute. For example, A'B "C" becomes "A'B
					// \"C\"" in JS, and its quotes become &#39; and &quot;, which the browser
					// decodes before the script runs. The id goes in as-is between double quotes.
					html += "<div class='col' onclick='showPhone(\"" + cursor.getString( 0 ) + "\", " + TextUtils.htmlEncode( JSONObject.quote( cursor.getString( 1 ) ) ) + ")'><img src='" + TextUtils.htmlEncode( image_url ) + "' alt=''>" + TextUtils.htmlEncode( cursor.getString( 1 ) ) + "</div>";
				}
			}
			cursor.close();
		} catch( Exception e ) {
			Log.e( "Fail", e.toString() );
		}
		return html;
	}

	/**
	 * Same tile format as getLatestPhonesHtml, but rows come from joining top_models to phones,
	 * highest comments count first, up to 20. A top_models row with no matching phone is dropped
	 * by the inner join.
	 */
	public String getTopPhonesHtml() {
		String html = "";

		try {
			Cursor cursor = database.rawQuery( "SELECT `phones`.`id`, `title`, `image` FROM `phones` INNER JOIN `top_models` ON `phone_id` = `phones`.`id` ORDER BY `comments` DESC LIMIT 20", new String[] {} );
			if( cursor.getCount() != 0 ) {
				while( cursor.moveToNext() ) {
					String image_url = cursor.getString( 2 );
					if( !image_url.contains( "http://" ) ) {
						image_url = "phones/" + image_url;
					} else {
						if( isOnline() != true ) {
							image_url = "images/nophone.png";
						}
					}

					html += "<div class='col' onclick='showPhone(\"" + cursor.getString( 0 ) + "\", " + TextUtils.htmlEncode( JSONObject.quote( cursor.getString( 1 ) ) ) + ")'><img src='" + TextUtils.htmlEncode( image_url ) + "' alt=''>" + TextUtils.htmlEncode( cursor.getString( 1 ) ) + "</div>";
				}
			}
			cursor.close();
		} catch( Exception e ) {
			Log.e( "Fail", e.toString() );
		}
		return html;
	}

	public void showNoInternetToast() {
		Toast.makeText( getApplicationContext(), "دستگاه شما به اینترنت متصل نیست !", Toast.LENGTH_LONG ).show();
	}

	/**
	 * Rebuilds the drawer from the current userid preference and refreshes the new adapter.
	 */
	public void refreshMenu() {
		buildMenu();
		menuAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		instance = this;
		setContentView( R.layout.activity_main );
		// Any extras on the starting intent select the second pair of transition animations; a
		// launch without extras uses the first pair.
		Bundle bundle = getIntent().getExtras();
		if( bundle != null ) {
			overridePendingTransition( R.anim.slide_in_2, R.anim.slide_out_2 );
		} else {
			overridePendingTransition( R.anim.slide_in, R.anim.slide_out );
		}

		// prefs must be set before buildMenu runs, because buildMenu reads userid from it.
		prefs = PreferenceManager.getDefaultSharedPreferences( this );
		Typeface tf = Typeface.createFromAsset( getAssets(), "font/iransans.ttf" );
		TextView toolbar = (TextView) findViewById( R.id.toolbar_text );
		TextView textSearch = (TextView) findViewById( R.id.textSearchModel );
		TextView textCategory = (TextView) findViewById( R.id.textCategory );
		TextView textDailyPrice = (TextView) findViewById( R.id.textDailyPrice );
		TextView textDailyNews = (TextView) findViewById( R.id.textDailyNews );
		TextView textTechnical = (TextView) findViewById( R.id.textTechnicalReviews );
		TextView textUserReviews = (TextView) findViewById( R.id.textUserReviews );

		toolbar.setTypeface( tf );
		textSearch.setTypeface( tf );
		textCategory.setTypeface( tf );
		textDailyPrice.setTypeface( tf );
		textDailyNews.setTypeface( tf );
		textTechnical.setTypeface( tf );
		textUserReviews.setTypeface( tf );

		// Each navigation label opens its screen with is_back 0 and finishes this activity, so
		// home is not kept on the back stack under it.
		textSearch.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				Intent intent = new Intent( MainActivity.this, Search.class );
				intent.putExtra( "is_back", 0 );
				startActivity( intent );
				finish();
			}
		} );

		textCategory.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				Intent intent = new Intent( MainActivity.this, CategoryGrid.class );
				intent.putExtra( "is_back", 0 );
				startActivity( intent );
				finish();
			}
		} );

		textDailyPrice.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				Intent intent = new Intent( MainActivity.this, DailyPrice.class );
				intent.putExtra( "is_back", 0 );
				startActivity( intent );
				finish();
			}
		} );

		textDailyNews.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				Intent intent = new Intent( MainActivity.this, News.class );
				intent.putExtra( "is_back", 0 );
				startActivity( intent );
				finish();
			}
		} );

		textTechnical.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				Intent intent = new Intent( MainActivity.this, TechnicalReviews.class );
				intent.putExtra( "is_back", 0 );
				startActivity( intent );
				finish();
			}
		} );

		textUserReviews.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				Intent intent = new Intent( MainActivity.this, CommentsList.class );
				intent.putExtra( "is_back", 0 );
				startActivity( intent );
				finish();
			}
		} );
		ImageView menuImg = (ImageView) findViewById( R.id.hamburger_icon );
		menuImg.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				// Opens from the right edge, the same side ItemClickListener closes.
				drawerLayout.openDrawer( Gravity.RIGHT );
			}
		} );

		// dbHelper must exist before loadWebContent, which opens database from it; buildMenu only
		// needs prefs.
		dbHelper = new DatabaseHelper( MainActivity.this );
		loadWebContent();
		buildMenu();
	}

	// SCREEN TRACKING
	@Override
	protected void onStart() {
		super.onStart();
		// Sends "Home Screen" to MyApplication's sendScreenView on every start, including returns
		// from other screens.
		MyApplication.getInstance().sendScreenView( "Home Screen" );
	}

	// ASYNC UPDATE TASK
	private class ModelUpdateTask extends AsyncTask< Integer, String, String > {

		/**
		 * Created in onPreExecute; dismissProgress nulls it after dismissing, so a second call
		 * does nothing.
		 */
		private ProgressDialog progressDialog;
		/**
		 * Streams and text are kept in fields so each stage of fetchUpdates can use what the
		 * previous stage left; a field stays null when its stage fails.
		 */
		InputStream updateStream = null;
		InputStream topStream = null;
		String updateJson = null;
		String topJson = null;
		String line = null;
		String topLine = null;

		private void dismissProgress() {
			if( progressDialog != null ) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		}

		@Override
		protected String doInBackground( Integer... params ) {
			// Runs off the main thread; the returned updateJson reaches onPostExecute.
			return fetchUpdates( params );
		}

		/**
		 * Three separate try blocks download, read and apply. A failure in one block is logged,
		 * and the next block still runs with whatever fields were set. A null updateJson makes the
		 * result null, which showResult reports as no internet.
		 */
		protected String fetchUpdates( Integer... params ) {
			try {
				// https post
				HttpClient updateClient = new DefaultHttpClient();
				HttpPost updatePost = new HttpPost( "https://www.catalog-service.example/api/update.php" );
				HttpResponse response = updateClient.execute( updatePost );
				HttpEntity updateEntity = response.getEntity();
				updateStream = updateEntity.getContent();

				HttpClient topClient = new DefaultHttpClient();
				HttpPost topPost = new HttpPost( "https://www.catalog-service.example/api/top_models.php" );
				HttpResponse topResponse = topClient.execute( topPost );
				HttpEntity topEntity = topResponse.getEntity();
				topStream = topEntity.getContent();
			} catch( Exception e ) {
				Log.e( "Fail 1", e.toString() );
			}

			try {
				// Each response is read line by line and rejoined with "\n". The iso-8859-1
				// decoding maps every byte to one char.
				BufferedReader updateReader = new BufferedReader( new InputStreamReader( updateStream, "iso-8859-1" ), 8 );
				StringBuilder sb = new StringBuilder();
				while( ( line = updateReader.readLine() ) != null ) {
					sb.append( line + "\n" );
				}
				updateJson = sb.toString();

				BufferedReader topReader = new BufferedReader( new InputStreamReader( topStream, "iso-8859-1" ), 8 );
				StringBuilder topSb = new StringBuilder();
				while( ( topLine = topReader.readLine() ) != null ) {
					topSb.append( topLine + "\n" );
				}
				topJson = topSb.toString();
			} catch( Exception e ) {
				Log.e( "Fail 2", e.toString() );
			} finally {
				// Both streams are closed in every case; closing a null stream throws, and the
				// inner catch ignores that.
				for( InputStream stream : new InputStream[] { updateStream, topStream } ) {
					try {
						stream.close();
					} catch( Exception e ) {}
				}
			}

			try {
				// The update payload is an object keyed "1", "2", … up to its size, and each value
				// is a JSON string holding an id and an SQL query. A missing key throws from
				// getString and ends the whole apply stage, top models included.
				JSONObject jObj = new JSONObject( updateJson );
				for( int i = 1; i < jObj.length() + 1; i++ ) {
					String jArrayJson = jObj.getString( "" + i );
					JSONObject j1 = new JSONObject( jArrayJson );
					Integer theId = j1.getInt( "id" );
					String theQuery = j1.getString( "query" );
					// Only ids not already in phones are inserted, so running the update again
					// adds no duplicates.
					if( !isPhoneSaved( theId ) ) {
						// the query holds the new row's values as quoted literals: they are stored as bound values
						ArrayList<String> values = new ArrayList<String>();
						// The regex collects every single-quoted literal, reading '' as an escaped
						// quote. For example, VALUES ('7', 'It''s', 'a.png') yields 7, It's and
						// a.png, which are bound to an INSERT with three ? placeholders. The
						// number of literals must equal the number of phones columns.
						Matcher value = Pattern.compile( "'((?:[^']|'')*)'" ).matcher( theQuery );
						while( value.find() ) {
							values.add( value.group( 1 ).replace( "''", "'" ) );
						}
						execSql( "INSERT INTO `phones` VALUES (" + TextUtils.join( ", ", Collections.nCopies( values.size(), "?" ) ) + ")", "phone", values.toArray() );
					}

				}

				// The JSON is parsed before the DELETE, so if topJson is null or malformed the old
				// top_models rows stay. Otherwise the table is emptied and refilled, and the "top"
				// tag leaves newModelCount unchanged.
				JSONObject topJObj = new JSONObject( topJson );
				execSql( "DELETE FROM `top_models`", "top" );
				for( int i = 1; i < topJObj.length() + 1; i++ ) {
					String topJArrayJson = topJObj.getString( "" + i );
					JSONObject topJ1 = new JSONObject( topJArrayJson );
					Integer theId = topJ1.getInt( "id" );
					Integer theCount = topJ1.getInt( "count" );
					// theId and theCount are Integers, so the quoted literals hold digits only.
					String query = "INSERT INTO `top_models` ( `phone_id`, `comments` ) VALUES ( '" + theId + "', '" + theCount + "' );";
					execSql( query, "top" );
				}
			} catch( Exception e ) {
				Log.e( "Fail 3", e.toString() );
			}

			// Returns the raw update text, not a status; null means the download or read failed.
			return updateJson;
		}

		@Override
		protected void onPreExecute() {
			// Reset on the main thread before the background work starts, so the dialog reports
			// only this run's inserts.
			newModelCount = 0;
			progressDialog = new ProgressDialog( MainActivity.this );
			progressDialog.setProgressStyle( ProgressDialog.STYLE_SPINNER );
			progressDialog.setTitle( "منتظر بمانید" );
			progressDialog.setMessage( "درحال دریافت اطلاعات..." );
			// Not cancelable, so the spinner stays until showResult or onCancelled dismisses it.
			progressDialog.setCancelable( false );
			progressDialog.show();
		}

		@Override
		protected void onCancelled() {
			dismissProgress();
			super.onCancelled();
		}

		@Override
		protected void onPostExecute( String uriResult ) {
			showResult( uriResult );
		}

		/**
		 * A null result shows the no-internet toast, yet the dialog still follows and reports no
		 * new models, since no insert ran. loadWebContent then rebuilds the page so new phones and
		 * top models appear.
		 */
		protected void showResult( String uriResult ) {
			if( uriResult == null ) {
				showNoInternetToast();
			}
			dismissProgress();

			if( newModelCount > 0 ) {
				showDialog( "اطلاعات", "بروزرسانی با موفقیت انجام شد و تعداد " + newModelCount + " مدل جدید اضافه گردید." );
			} else {
				showDialog( "اطلاعات", "متاسفانه مدل جدیدی برای بروزرسانی وجود ندارد. لطفاً در روزهای آینده چک کنید :)" );
			}

			loadWebContent();
		}
	}

	public class JsBridge {
		private Context context;

		public JsBridge( Context context ) {
			this.context = context;
		}

		@JavascriptInterface
		public void showPhone( String id, String title ) {
			Intent intent = new Intent( getApplicationContext(), ShowPhone.class );
			intent.putExtra( "is_back", 0 );
			intent.putExtra( "phone_id", id );
			intent.putExtra( "phone_title", title );
			startActivity( intent );
		}
	}

	private class ItemClickListener implements ListView.OnItemClickListener {

		@Override
		public void onItemClick( AdapterView< ? > parent, View view, final int position, long id ) {
			drawerLayout.closeDrawer( Gravity.RIGHT );
			Handler handler = new Handler();
			handler.postDelayed( new Runnable() {
				public void run() {
					Intent intent = null;
					switch( position ) {
					case 0: // PROFILE / LOGIN
							try {
								if( prefs.getInt( "userid", 0 ) > 0 ) {
									intent = new Intent( MainActivity.this, ProfileEdit.class );
								} else {
									intent = new Intent( MainActivity.this, Login.class );
								}
							} catch( Exception e ) {
								intent = new Intent( MainActivity.this, Login.class );
							}
						break;
					case 1: // LOGOUT / REGISTER
							try {
								if( prefs.getInt( "userid", 0 ) > 0 ) {
									intent = new Intent( MainActivity.this, Logout.class );
								} else {
									intent = new Intent( MainActivity.this, Registration.class );
								}
							} catch( Exception e ) {
								intent = new Intent( MainActivity.this, Registration.class );
							}
						break;
					case 2: // COMPARE
							intent = new Intent( MainActivity.this, ComparePhones.class );
							intent.putExtra( "is_back", 0 );
						break;
					case 3: // UPDATES
							// Position 3 starts the update task instead of an activity and leaves
							// intent null, which is why startActivity is skipped for it below.
							new ModelUpdateTask().execute();
						break;
					case 4: // SUPPORT
							intent = new Intent( MainActivity.this, Support.class );
							intent.putExtra( "is_back", 0 );
						break;
					case 5: // ABOUT
							intent = new Intent( MainActivity.this, About.class );
						break;
					default:
						intent = new Intent( MainActivity.this, MainActivity.class );
						break;
					}
					if( position != 3 ) {
						startActivity( intent );
					}
					// Only compare and support finish home; the other screens leave it on the back
					// stack.
					if( position == 4 || position == 2 ) {
						finish();
					}
				}
			}, 200 );
		}
	}
}
