/*
 * Keeps one shared handle to a local SQLite database of country rows and lets callers run SQL
 * against it. A caller gets the shared object through getInstance and calls open, which builds the
 * nested helper and obtains a writable connection. It then runs queries through rawQuery or
 * statements through execSQL, and finally calls close. When the database file does not yet exist,
 * the helper's onCreate makes COUNTRYTABLE and fills it with a fixed list of rows, each holding an
 * English name, an empty second name, two- and three-letter codes and a COUNTRYNUMBER value.
 * Failures inside rawQuery and execSQL become a null or false result rather than an exception,
 * while open and close let exceptions through.
 */
package org.calrorio.livegee.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import org.calrorio.livegee.BasicInfo;

/**
 * State is filled in a set order: context at construction, then dbHelper and db inside open. The
 * static database field holds the shared instance. close clears that field, so the next
 * getInstance builds a fresh object, but a caller that still holds the old reference keeps
 * pointing at a closed connection.
 */
public class CountryCodeDatabase {
	/**
	 * 싱글톤 인스턴스
	 */
	public static CountryCodeDatabase database;
	
	
	/**
	 * Tag under which println writes its debug lines and under which rawQuery logs its exception.
	 */
	public final static String TAG = "CountryCodeDatabase";
	
	/**
	 * Schema version handed to each new DatabaseHelper. It is a non-final static that is read
	 * every time open builds a helper, so a changed value takes effect on the next open. A value
	 * above the version stored in the file makes SQLiteOpenHelper call onUpgrade, which leaves the
	 * table and its rows untouched. A lower value makes the default downgrade handling throw.
	 */
	public static int DATABASE_VERSION = 1;
	
	/**
	 * DatabaseHelper.
	 */
	private DatabaseHelper dbHelper; 
	
  /**
   * 열린 데이터베이스
   */
  private SQLiteDatabase db;
    
  /**
   * Context 변수
   */
  private Context context;
  
  
  /**
   * 생성자를 통해 컨텍스트 (Context) 정의
   * @param context
   */
  public CountryCodeDatabase(Context context) {
      // Only the context is kept here, and no connection exists until open is called. If rawQuery
      // or execSQL runs first, db is still null; the resulting NullPointerException is caught, so
      // they return null or false.
      this.context = context;
  }

  /**
   * 데이터 베이스가 초기화 되어있지 않은 경우 생성한다.
   * @param context
   * @return : database
   */
  public static CountryCodeDatabase
  getInstance(Context context) {
  	// The context passed on the first call is the one kept. Later calls return the same object and
  	// ignore their context argument until close resets the field to null.
  	if (database == null){
  		// The new object has only a context; dbHelper and db stay null until open runs on it.
  		database = new CountryCodeDatabase(context);
  	}
  	// Returns the shared object whether or not open has been called on it, so the caller still has
  	// to call open before running SQL.
  	return database;
  }
  
  /**
   * 데이터 베이스 오픈
   * @return 항상 true
   */
  public boolean open() {
      // Goes through println, so the message lands in the debug log under TAG.
      println("opening database [" + BasicInfo.COUNTRYCODE_DATABASE_NAME + "].");

      // A new helper is built on every call, so calling open a second time replaces the references
      // held in dbHelper and db with new ones.
      dbHelper = new DatabaseHelper(context);
      // getWritableDatabase opens the file named by BasicInfo.COUNTRYCODE_DATABASE_NAME, or
      // creates it. On first creation it runs DatabaseHelper.onCreate inside a transaction before
      // returning, so this call can last as long as every insert in that method. Any failure here
      // is thrown to the caller and is not turned into false.
      db = dbHelper.getWritableDatabase();
      // The result carries no information, because failures surface as exceptions from the line
      // above; true is the only value this method returns.
      return true;
  }
  
  /**
   * 데이터베이스 닫기
   */
  public void close() {
      // close needs open to have run first. If db is still null, the next line throws a
      // NullPointerException, and nothing in this method catches it.
      println("closing database [" + BasicInfo.COUNTRYCODE_DATABASE_NAME + "].");
      db.close();
      // Clearing the shared field makes the next getInstance call create a new object, and that
      // object needs its own open call before use.
      database = null;
  }

  /**
   * Raw Query 실행 (리턴 값 있음)
   * @param sql
   * @return 결과 커서, 실패 시 null
   */
  public Cursor
  rawQuery(String sql) {
      // Logged at the start of every call, before the query runs.
      println("\nexecuteQuery called.\n");

      // Declared outside the try so that the catch block can see it and close it.
      Cursor c1 = null;
      try {
          // No selection arguments are passed, so the SQL text must already contain every value,
          // and ? placeholders cannot be used with this method. Text taken from outside has to be
          // quoted by whoever builds the string.
          c1 = db.rawQuery(sql, null);
          // getCount makes the cursor step through the result, so errors that appear only while
          // reading rows are raised here, inside the try, and not later in the caller. It also
          // logs the row count. For example, after onCreate, a query with WHERE COUNTRYNUMBER =
          // '61' counts 3, for Australia, Christmas Island and Cocos (Keeling) Islands.
          println("cursor count : " + c1.getCount());
      } catch(Exception ex) {
          // On any exception the error is logged at error level with its stack trace. Any cursor
          // already made is then closed, so the caller gets null and never a cursor that failed
          // halfway.
          Log.e(TAG, "Exception in executeQuery", ex);
          // When db.rawQuery itself threw, c1 is still null and the close is skipped; it only runs
          // when the failure came later, from getCount.
          if (c1 != null) c1.close();
          c1 = null;
      }

      // A non-null cursor now belongs to the caller, who must close it. It is positioned before
      // the first row, so the caller needs moveToFirst or moveToNext before reading columns.
      return c1;
  }
  
  /**
   * SQL 문 실행 (성공 여부 리턴)
   * @param sql
   * @return 성공 시 true
   */
  public boolean execSQL(String sql) {
      // Starts as false, so the result becomes true only when the line after db.execSQL is
      // reached.
      boolean result = false;

      try {
    	    // Android's execSQL runs a single statement that returns no rows, so it suits CREATE,
    	    // INSERT, UPDATE or DELETE, and a SELECT belongs in rawQuery. Any exception, including
    	    // the NullPointerException from a call made before open, is swallowed here. It shows
    	    // up only as false and writes no log line, unlike rawQuery.
    	    db.execSQL(sql);
		    // Reached only when db.execSQL returned without throwing.
		    result = true;
      } catch (Exception e){
      	result =false;
      }

      
      // true means only that the statement ran without an exception. It says nothing about the
      // number of rows affected, so an UPDATE or DELETE that matches no row still returns true.
      return result;
  }

  
  /**
   * 로그 기록
   * @param msg
   */
  private void println(String msg) {
      // Every message from this helper is written at debug level; only the exception in rawQuery
      // goes out at error level, through Log.e.
      Log.d(TAG, msg);
  }
    
  /**
   *  데이터베이스 생성 및 오픈을 위한 SQLiteOpenHelper 상속 클래스
   */
  class DatabaseHelper extends SQLiteOpenHelper {
	   
      /**
       * DatabaseHelper is an inner class, so each helper is tied to the CountryCodeDatabase whose
       * open built it, and it reads the shared DATABASE_VERSION.
       */
      public DatabaseHelper(Context context) {
          // Passes the file name from BasicInfo, a null cursor factory and the current version.
          // Nothing is opened until getWritableDatabase is called on the helper, and only then may
          // onCreate or onUpgrade run.
          super(context, BasicInfo.COUNTRYCODE_DATABASE_NAME, null, DATABASE_VERSION);
      }

      /**
       * 국가 코드 테이블을 만들고 기본 데이터를 입력한다.
       */
      public void onCreate(SQLiteDatabase db) {
          // Each statement below is built in a StringBuffer and run on its own. The variable gets
          // a new buffer before every statement because execSQL takes a single statement, and
          // appending to the previous buffer would join two INSERTs into one string.
          StringBuffer sql =new StringBuffer();
          
           // COUNTRYTABLE has no primary key and no unique constraint, so nothing in the schema
           // stops duplicate rows. The inserts below are kept from repeating only because onCreate
           // runs when the file is first created and not on later opens.
           sql.append("CREATE TABLE COUNTRYTABLE(");
           // Every column except CREATE_DATE is declared text, which gives it TEXT affinity in
           // SQLite. A number written into such a column is stored as text, so the unquoted 93 in
           // the first INSERT is kept as '93', exactly as if it had been quoted.
           sql.append(" COUNTRYSTRENG text, ");
           // Every INSERT below writes an empty string into this column, so right after creation a
           // filter on it matches a row only when it compares against the empty string.
           sql.append(" COUNTRYSTRKOR text, ");
           sql.append(" COUNTRYCODE_TWO text, ");
           sql.append(" COUNTRYCODE_THREE text, ");
           sql.append(" COUNTRYNUMBER text, ");
           // A column declared datetime gets NUMERIC affinity. The CURRENT_TIMESTAMP default fills
           // it only when an INSERT leaves the column out. Each INSERT below gives all six values,
           // so the default is not used for these rows, and a date string that cannot be read as a
           // number stays stored as text.
           sql.append(" CREATE_DATE datetime DEFAULT CURRENT_TIMESTAMP);");
           // Runs inside the transaction that SQLiteOpenHelper opens around onCreate, and it must
           // come before any INSERT. An exception from this call or any later execSQL ends
           // onCreate early and rolls the transaction back, so no version is recorded. The next
           // open then attempts the whole creation again from an empty file.
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           // No INSERT below names its columns, so values are matched to columns by position:
           // English name, second name, two-letter code, three-letter code, COUNTRYNUMBER and
           // CREATE_DATE. Adding a column to the CREATE statement without changing every INSERT
           // makes them fail with a count mismatch.
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Afghanistan','','AF','AFG',93,'2011-08-07 05:04:27');");
           db.execSQL( sql.toString());

           sql = new StringBuffer();
           // Values written unquoted, like 355 here, and quoted ones, like '1 684', both end up
           // stored as text. Comparisons and sorting on COUNTRYNUMBER are therefore textual: ORDER
           // BY COUNTRYNUMBER puts '355' before '93', because the first characters compare '3'
           // against '9'.
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Albania','','AL','ALB',355,'2011-08-07 05:04:28');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Algeria','','DZ','DZA',213,'2011-08-07 05:04:28');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           // A value containing a space, such as '1 684', has to be quoted to be valid SQL. It is
           // stored exactly, space included, so a lookup must use the same spacing: COUNTRYNUMBER
           // = '1684' does not match this row.
           sql.append("INSERT INTO COUNTRYTABLE VALUES('American Samoa','','AS','ASM','1 684','2011-08-07 05:04:28');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Andorra','','AD','AND',376,'2011-08-07 05:04:28');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Angola','','AO','AGO',244,'2011-08-07 05:04:28');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           // This value and the other quoted ones starting with '1 ' share their first character
           // with the plain 1 stored for Canada, Puerto Rico and United States. A prefix search
           // such as COUNTRYNUMBER LIKE '1%' therefore returns all of those rows together.
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Anguilla','','AI','AIA','1 264','2011-08-07 05:04:28');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Antarctica','','AQ','ATA',672,'2011-08-07 05:04:28');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Antigua and Barbuda','','AG','ATG','1 268','2011-08-07 05:04:28');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Argentina','','AR','ARG',54,'2011-08-07 05:04:28');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Armenia','','AM','ARM',374,'2011-08-07 05:04:28');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Aruba','','AW','ABW',297,'2011-08-07 05:04:28');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           // 61 is written again for Christmas Island and Cocos (Keeling) Islands further down, so
           // COUNTRYNUMBER alone does not pick out one row. The two- and three-letter codes are
           // the columns that differ among these three.
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Australia','','AU','AUS',61,'2011-08-07 05:04:28');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Austria','','AT','AUT',43,'2011-08-07 05:04:28');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Azerbaijan','','AZ','AZE',994,'2011-08-07 05:04:28');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Bahamas','','BS','BHS','1 242','2011-08-07 05:04:28');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Bahrain','','BH','BHR',973,'2011-08-07 05:04:28');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Bangladesh','','BD','BGD',880,'2011-08-07 05:04:28');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Barbados','','BB','BRB','1 246','2011-08-07 05:04:28');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Belarus','','BY','BLR',375,'2011-08-07 05:04:28');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Belgium','','BE','BEL',32,'2011-08-07 05:04:28');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Belize','','BZ','BLZ',501,'2011-08-07 05:04:28');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Benin','','BJ','BEN',229,'2011-08-07 05:04:28');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Bermuda','','BM','BMU','1 441','2011-08-07 05:04:28');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Bhutan','','BT','BTN',975,'2011-08-07 05:04:28');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Bolivia','','BO','BOL',591,'2011-08-07 05:04:28');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Bosnia and Herzegovina','','BA','BIH',387,'2011-08-07 05:04:28');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Botswana','','BW','BWA',267,'2011-08-07 05:04:28');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Brazil','','BR','BRA',55,'2011-08-07 05:04:28');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('British Indian Ocean Territory','','IO','IOT',246,'2011-08-07 05:04:28');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('British Virgin Islands','','VG','VGB','1 284','2011-08-07 05:04:28');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Brunei','','BN','BRN',673,'2011-08-07 05:04:29');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Bulgaria','','BG','BGR',359,'2011-08-07 05:04:29');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Burkina Faso','','BF','BFA',226,'2011-08-07 05:04:29');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           // Names may contain spaces and parentheses. Inside a single-quoted SQL literal only a
           // single quote would need doubling, and none of the names written in this method
           // contains one.
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Burma (Myanmar)','','MM','MMR',95,'2011-08-07 05:04:29');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Burundi','','BI','BDI',257,'2011-08-07 05:04:29');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Cambodia','','KH','KHM',855,'2011-08-07 05:04:29');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Cameroon','','CM','CMR',237,'2011-08-07 05:04:29');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           // Canada, Puerto Rico and United States all store 1, so WHERE COUNTRYNUMBER = 1 returns
           // three rows. A query that needs them in a fixed order has to say so with ORDER BY.
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Canada','','CA','CAN',1,'2011-08-07 05:04:29');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Cape Verde','','CV','CPV',238,'2011-08-07 05:04:29');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Cayman Islands','','KY','CYM','1 345','2011-08-07 05:04:29');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Central African Republic','','CF','CAF',236,'2011-08-07 05:04:29');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Chad','','TD','TCD',235,'2011-08-07 05:04:29');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Chile','','CL','CHL',56,'2011-08-07 05:04:29');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('China','','CN','CHN',86,'2011-08-07 05:04:29');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           // Second of the three rows holding 61.
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Christmas Island','','CX','CXR',61,'2011-08-07 05:04:29');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           // Third of the three rows holding 61, after Australia and Christmas Island.
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Cocos (Keeling) Islands','','CC','CCK',61,'2011-08-07 05:04:29');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Colombia','','CO','COL',57,'2011-08-07 05:04:29');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Comoros','','KM','COM',269,'2011-08-07 05:04:29');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Cook Islands','','CK','COK',682,'2011-08-07 05:04:29');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Costa Rica','','CR','CRC',506,'2011-08-07 05:04:29');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Croatia','','HR','HRV',385,'2011-08-07 05:04:29');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Cuba','','CU','CUB',53,'2011-08-07 05:04:29');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Cyprus','','CY','CYP',357,'2011-08-07 05:04:29');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Czech Republic','','CZ','CZE',420,'2011-08-07 05:04:29');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Democratic Republic of the Congo','','CD','COD',243,'2011-08-07 05:04:29');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Denmark','','DK','DNK',45,'2011-08-07 05:04:29');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Djibouti','','DJ','DJI',253,'2011-08-07 05:04:29');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Dominica','','DM','DMA','1 767','2011-08-07 05:04:29');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Dominican Republic','','DO','DOM','1 809','2011-08-07 05:04:29');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Ecuador','','EC','ECU',593,'2011-08-07 05:04:30');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Egypt','','EG','EGY',20,'2011-08-07 05:04:30');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('El Salvador','','SV','SLV',503,'2011-08-07 05:04:30');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Equatorial Guinea','','GQ','GNQ',240,'2011-08-07 05:04:30');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Eritrea','','ER','ERI',291,'2011-08-07 05:04:30');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Estonia','','EE','EST',372,'2011-08-07 05:04:30');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Ethiopia','','ET','ETH',251,'2011-08-07 05:04:30');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Falkland Islands','','FK','FLK',500,'2011-08-07 05:04:30');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Faroe Islands','','FO','FRO',298,'2011-08-07 05:04:30');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Fiji','','FJ','FJI',679,'2011-08-07 05:04:30');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Finland','','FI','FIN',358,'2011-08-07 05:04:30');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('France','','FR','FRA',33,'2011-08-07 05:04:30');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('French Polynesia','','PF','PYF',689,'2011-08-07 05:04:30');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Gabon','','GA','GAB',241,'2011-08-07 05:04:30');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Gambia','','GM','GMB',220,'2011-08-07 05:04:30');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Georgia','','GE','GEO',995,'2011-08-07 05:04:30');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Germany','','DE','DEU',49,'2011-08-07 05:04:30');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Ghana','','GH','GHA',233,'2011-08-07 05:04:30');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Gibraltar','','GI','GIB',350,'2011-08-07 05:04:30');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Greece','','GR','GRC',30,'2011-08-07 05:04:30');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Greenland','','GL','GRL',299,'2011-08-07 05:04:30');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Grenada','','GD','GRD','1 473','2011-08-07 05:04:30');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Guam','','GU','GUM','1 671','2011-08-07 05:04:30');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Guatemala','','GT','GTM',502,'2011-08-07 05:04:30');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Guinea','','GN','GIN',224,'2011-08-07 05:04:30');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Guinea-Bissau','','GW','GNB',245,'2011-08-07 05:04:30');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Guyana','','GY','GUY',592,'2011-08-07 05:04:30');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Haiti','','HT','HTI',509,'2011-08-07 05:04:31');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           // Shares 39 with Italy below, so a lookup by that number returns two rows.
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Holy See (Vatican City)','','VA','VAT',39,'2011-08-07 05:04:31');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Honduras','','HN','HND',504,'2011-08-07 05:04:31');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Hong Kong','','HK','HKG',852,'2011-08-07 05:04:31');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Hungary','','HU','HUN',36,'2011-08-07 05:04:31');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Iceland','','IS','ISL',354,'2011-08-07 05:04:31');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('India','','IN','IND',91,'2011-08-07 05:04:31');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Indonesia','','ID','IDN',62,'2011-08-07 05:04:31');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Iran','','IR','IRN',98,'2011-08-07 05:04:31');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Iraq','','IQ','IRQ',964,'2011-08-07 05:04:31');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Ireland','','IE','IRL',353,'2011-08-07 05:04:31');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           // First of three rows holding 44; Jersey and United Kingdom follow.
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Isle of Man','','IM','IMN',44,'2011-08-07 05:04:31');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Israel','','IL','ISR',972,'2011-08-07 05:04:31');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           // Second row holding 39, after Holy See (Vatican City).
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Italy','','IT','ITA',39,'2011-08-07 05:04:31');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Ivory Coast','','CI','CIV',225,'2011-08-07 05:04:31');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Jamaica','','JM','JAM','1 876','2011-08-07 05:04:31');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Japan','','JP','JPN',81,'2011-08-07 05:04:31');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           // Second of the three rows holding 44.
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Jersey','','JE','JEY',44,'2011-08-07 05:04:31');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Jordan','','JO','JOR',962,'2011-08-07 05:04:31');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           // Shares 7 with Russia further down.
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Kazakhstan','','KZ','KAZ',7,'2011-08-07 05:04:31');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Kenya','','KE','KEN',254,'2011-08-07 05:04:31');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Kiribati','','KI','KIR',686,'2011-08-07 05:04:31');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Kuwait','','KW','KWT',965,'2011-08-07 05:04:31');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Kyrgyzstan','','KG','KGZ',996,'2011-08-07 05:04:31');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Laos','','LA','LAO',856,'2011-08-07 05:04:31');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Latvia','','LV','LVA',371,'2011-08-07 05:04:31');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Lebanon','','LB','LBN',961,'2011-08-07 05:04:32');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Lesotho','','LS','LSO',266,'2011-08-07 05:04:32');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Liberia','','LR','LBR',231,'2011-08-07 05:04:32');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Libya','','LY','LBY',218,'2011-08-07 05:04:32');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Liechtenstein','','LI','LIE',423,'2011-08-07 05:04:32');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Lithuania','','LT','LTU',370,'2011-08-07 05:04:32');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Luxembourg','','LU','LUX',352,'2011-08-07 05:04:32');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Macau','','MO','MAC',853,'2011-08-07 05:04:32');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Macedonia','','MK','MKD',389,'2011-08-07 05:04:32');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Madagascar','','MG','MDG',261,'2011-08-07 05:04:32');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Malawi','','MW','MWI',265,'2011-08-07 05:04:32');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Malaysia','','MY','MYS',60,'2011-08-07 05:04:32');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Maldives','','MV','MDV',960,'2011-08-07 05:04:32');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Mali','','ML','MLI',223,'2011-08-07 05:04:32');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Malta','','MT','MLT',356,'2011-08-07 05:04:32');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Marshall Islands','','MH','MHL',692,'2011-08-07 05:04:32');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Mauritania','','MR','MRT',222,'2011-08-07 05:04:32');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Mauritius','','MU','MUS',230,'2011-08-07 05:04:32');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Mayotte','','YT','MYT',262,'2011-08-07 05:04:32');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Mexico','','MX','MEX',52,'2011-08-07 05:04:32');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Micronesia','','FM','FSM',691,'2011-08-07 05:04:32');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Moldova','','MD','MDA',373,'2011-08-07 05:04:32');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Monaco','','MC','MCO',377,'2011-08-07 05:04:32');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Mongolia','','MN','MNG',976,'2011-08-07 05:04:33');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Montenegro','','ME','MNE',382,'2011-08-07 05:04:33');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Montserrat','','MS','MSR','1 664','2011-08-07 05:04:33');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           // Shares 212 with Western Sahara near the end of the list.
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Morocco','','MA','MAR',212,'2011-08-07 05:04:33');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Mozambique','','MZ','MOZ',258,'2011-08-07 05:04:33');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Namibia','','NA','NAM',264,'2011-08-07 05:04:33');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Nauru','','NR','NRU',674,'2011-08-07 05:04:33');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Nepal','','NP','NPL',977,'2011-08-07 05:04:33');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Netherlands','','NL','NLD',31,'2011-08-07 05:04:33');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Netherlands Antilles','','AN','ANT',599,'2011-08-07 05:04:33');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('New Caledonia','','NC','NCL',687,'2011-08-07 05:04:33');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('New Zealand','','NZ','NZL',64,'2011-08-07 05:04:33');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Nicaragua','','NI','NIC',505,'2011-08-07 05:04:33');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Niger','','NE','NER',227,'2011-08-07 05:04:33');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Nigeria','','NG','NGA',234,'2011-08-07 05:04:33');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Niue','','NU','NIU',683,'2011-08-07 05:04:33');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('North Korea','','KP','PRK',850,'2011-08-07 05:04:33');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Northern Mariana Islands','','MP','MNP','1 670','2011-08-07 05:04:33');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           // Shares 47 with Svalbard further down.
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Norway','','NO','NOR',47,'2011-08-07 05:04:33');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Oman','','OM','OMN',968,'2011-08-07 05:04:33');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Pakistan','','PK','PAK',92,'2011-08-07 05:04:33');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Palau','','PW','PLW',680,'2011-08-07 05:04:33');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Panama','','PA','PAN',507,'2011-08-07 05:04:33');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Papua New Guinea','','PG','PNG',675,'2011-08-07 05:04:33');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Paraguay','','PY','PRY',595,'2011-08-07 05:04:33');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Peru','','PE','PER',51,'2011-08-07 05:04:33');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Philippines','','PH','PHL',63,'2011-08-07 05:04:33');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Pitcairn Islands','','PN','PCN',870,'2011-08-07 05:04:33');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Poland','','PL','POL',48,'2011-08-07 05:04:33');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Portugal','','PT','PRT',351,'2011-08-07 05:04:34');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Puerto Rico','','PR','PRI',1,'2011-08-07 05:04:34');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Qatar','','QA','QAT',974,'2011-08-07 05:04:34');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Republic of the Congo','','CG','COG',242,'2011-08-07 05:04:34');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Romania','','RO','ROU',40,'2011-08-07 05:04:34');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           // With Kazakhstan, one of two rows holding 7, so WHERE COUNTRYNUMBER = 7 returns both
           // of them.
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Russia','','RU','RUS',7,'2011-08-07 05:04:34');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Rwanda','','RW','RWA',250,'2011-08-07 05:04:34');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Saint Barthelemy','','BL','BLM',590,'2011-08-07 05:04:34');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Saint Helena','','SH','SHN',290,'2011-08-07 05:04:34');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Saint Kitts and Nevis','','KN','KNA','1 869','2011-08-07 05:04:34');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Saint Lucia','','LC','LCA','1 758','2011-08-07 05:04:34');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Saint Martin','','MF','MAF','1 599','2011-08-07 05:04:34');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Saint Pierre and Miquelon','','PM','SPM',508,'2011-08-07 05:04:34');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Saint Vincent and the Grenadines','','VC','VCT','1 784','2011-08-07 05:04:34');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Samoa','','WS','WSM',685,'2011-08-07 05:04:34');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('San Marino','','SM','SMR',378,'2011-08-07 05:04:34');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Sao Tome and Principe','','ST','STP',239,'2011-08-07 05:04:34');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Saudi Arabia','','SA','SAU',966,'2011-08-07 05:04:34');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Senegal','','SN','SEN',221,'2011-08-07 05:04:34');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Serbia','','RS','SRB',381,'2011-08-07 05:04:34');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Seychelles','','SC','SYC',248,'2011-08-07 05:04:34');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Sierra Leone','','SL','SLE',232,'2011-08-07 05:04:34');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Singapore','','SG','SGP',65,'2011-08-07 05:04:34');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Slovakia','','SK','SVK',421,'2011-08-07 05:04:34');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Slovenia','','SI','SVN',386,'2011-08-07 05:04:34');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();           
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Solomon Islands','','SB','SLB',677,'2011-08-07 05:04:34');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Somalia','','SO','SOM',252,'2011-08-07 05:04:34');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('South Africa','','ZA','ZAF',27,'2011-08-07 05:04:34');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('South Korea','','KR','KOR',82,'2011-08-07 05:04:34');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Spain','','ES','ESP',34,'2011-08-07 05:04:35');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Sri Lanka','','LK','LKA',94,'2011-08-07 05:04:35');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Sudan','','SD','SDN',249,'2011-08-07 05:04:35');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Suriname','','SR','SUR',597,'2011-08-07 05:04:35');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           // Second row holding 47, after Norway.
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Svalbard','','SJ','SJM',47,'2011-08-07 05:04:35');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Swaziland','','SZ','SWZ',268,'2011-08-07 05:04:35');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Sweden','','SE','SWE',46,'2011-08-07 05:04:35');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Switzerland','','CH','CHE',41,'2011-08-07 05:04:35');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Syria','','SY','SYR',963,'2011-08-07 05:04:35');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Taiwan','','TW','TWN',886,'2011-08-07 05:04:35');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Tajikistan','','TJ','TJK',992,'2011-08-07 05:04:35');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Tanzania','','TZ','TZA',255,'2011-08-07 05:04:35');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Thailand','','TH','THA',66,'2011-08-07 05:04:35');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Timor-Leste','','TL','TLS',670,'2011-08-07 05:04:35');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Togo','','TG','TGO',228,'2011-08-07 05:04:35');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Tokelau','','TK','TKL',690,'2011-08-07 05:04:35');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Tonga','','TO','TON',676,'2011-08-07 05:04:35');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Trinidad and Tobago','','TT','TTO','1 868','2011-08-07 05:04:35');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Tunisia','','TN','TUN',216,'2011-08-07 05:04:35');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           // This row alone is written with ? placeholders and a bind array, through the
           // two-argument execSQL. The Integer 90 is bound as a number, and the column's TEXT
           // affinity stores it as '90'. The row therefore ends up the same as the literal rows
           // around it.
           sql.append("INSERT INTO COUNTRYTABLE VALUES(?,?,?,?,?,?);");
           // The array must hold exactly six values in column order, one for each placeholder. A
           // count that does not match the placeholders throws, which, inside onCreate, rolls back
           // the whole creation.
           db.execSQL( sql.toString(), new Object[] {"Turkey", "", "TR", "TUR", 90, "2011-08-07 05:04:35"});
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Turkmenistan','','TM','TKM',993,'2011-08-07 05:04:35');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Turks and Caicos Islands','','TC','TCA','1 649','2011-08-07 05:04:35');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Tuvalu','','TV','TUV',688,'2011-08-07 05:04:35');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Uganda','','UG','UGA',256,'2011-08-07 05:04:35');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Ukraine','','UA','UKR',380,'2011-08-07 05:04:35');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('United Arab Emirates','','AE','ARE',971,'2011-08-07 05:04:35');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           // Third row holding 44, after Isle of Man and Jersey.
           sql.append("INSERT INTO COUNTRYTABLE VALUES('United Kingdom','','GB','GBR',44,'2011-08-07 05:04:35');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();            
           // Third row holding 1, with Canada and Puerto Rico.
           sql.append("INSERT INTO COUNTRYTABLE VALUES('United States','','US','USA',1,'2011-08-07 05:04:35');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Uruguay','','UY','URY',598,'2011-08-07 05:04:35');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           // Rows are inserted in roughly alphabetical order, but SQLite's default BINARY
           // collation compares bytes, and uppercase letters come before lowercase ones. ORDER BY
           // COUNTRYSTRENG therefore places 'US Virgin Islands' before 'Uganda', because 'S' sorts
           // ahead of 'g'.
           sql.append("INSERT INTO COUNTRYTABLE VALUES('US Virgin Islands','','VI','VIR','1 340','2011-08-07 05:04:35');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer(); 
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Uzbekistan','','UZ','UZB',998,'2011-08-07 05:04:35');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Vanuatu','','VU','VUT',678,'2011-08-07 05:04:35');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Venezuela','','VE','VEN',58,'2011-08-07 05:04:36');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer(); 
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Vietnam','','VN','VNM',84,'2011-08-07 05:04:36');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Wallis and Futuna','','WF','WLF',681,'2011-08-07 05:04:36');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           // Second row holding 212, after Morocco.
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Western Sahara','','EH','ESH',212,'2011-08-07 05:04:36');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Yemen','','YE','YEM',967,'2011-08-07 05:04:36');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Zambia','','ZM','ZMB',260,'2011-08-07 05:04:36');");
           db.execSQL( sql.toString());
           
           sql = new StringBuffer();
           sql.append("INSERT INTO COUNTRYTABLE VALUES('Zimbabwe','','ZW','ZWE',263,'2011-08-07 05:04:36');");
           // Last insert. When onCreate returns normally, SQLiteOpenHelper commits the transaction
           // and records DATABASE_VERSION in the file, so these rows are not inserted again on
           // later opens. The empty onUpgrade below also leaves them in place when the version is
           // raised.
           db.execSQL( sql.toString());
      }

      /**
       * 버전 업그레이드 시 별도 처리 없음
       */
      public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      }
  }
}
