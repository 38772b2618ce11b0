package com.talvilin.library.classes;

import android.os.AsyncTask;

import com.talvilin.library.AppSettings;
import com.talvilin.library.db.DBWrapper;
import com.talvilin.library.soap.SoapProduct;
import com.talvilin.library.soap.SoapProductCategory;
import com.talvilin.library.soap.SoapProductInventory;
import com.talvilin.library.soap.SoapProductSearchResult;
import com.talvilin.library.soap.SoapSearchParam;
import com.talvilin.library.soap.SoapSearchParamArray;
import com.talvilin.library.soap.SoapService;
import com.talvilin.library.struct.Category;
import com.talvilin.library.struct.Inventory;
import com.talvilin.library.struct.ProductItem;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * This is the class responsible for downloading all products and product categories and blindly 
 * stores them into the database. Everything is overwritten and unmodified.
 */
public class ProductSync
{
	/** Number of times to attempt downloading data */
	private static final int MAX_ATTEMPTS = 3;

	/** Product search return limit in each search request. */
	private static final String RETURN_LIMIT = "50";

	/** The Android logging TAG. */
	private static final String TAG = "ProductSync";

	/** Reference to application settings. */
	private AppSettings mApp;

	/** Progress listener instance reference. */
	private OnSyncListener mListener;

	/** Downloaded SOAP products. */
	private List<SoapProduct> mProducts;

	/** Downloaded SOAP product categories. */
	private List<SoapProductCategory> mCategories;

	/** The AsyncTask that handles the download of products */
	private AsyncTask<Void, Integer, Boolean> mTask;

	/** Product start position in complete list. */
	private int mStartPosition;

	/** Total count of product items in a complete list. */
	private int mTotalCount;

	/**
	 * An interface defining listener functions run accordingly by the Product Sync instance.
	 */
	public static interface OnSyncListener
	{

		/**
		 * Notify the listener that the progress has been updated.
		 * 
		 * @param current the number well done
		 * @param total the total number needing to be done
		 */
		void onProgressUpdate(int current, int total);

		/** Notify the listener that the task has finished successfully. */
		void onFinish();

		/** Notify the listener that the task has finished with an error. */
		void onError();
	}

	/**
	 * Create a new Product Sync instance.
	 * 
	 * @param app the AppSettings reference
	 * @param listener the update receiver reference
	 */
	public ProductSync(AppSettings app, OnSyncListener listener)
	{
		mApp = app;
		mListener = listener;
	}

	/**
	 * This class is responsible for downloading and saving the SOAP products and product categories.
	 */
	private class DownloadProductsTask extends AsyncTask<Void, Integer, Boolean>
	{

		@Override
		protected void onPreExecute()
		{}

		@Override
		protected Boolean doInBackground(Void... params)
		{
			int i;
			// Categories are fetched only while mTotalCount is 0, before any product page has
			// reported a count. A resumed run keeps the categories it already has.
			if (mTotalCount == 0)
			{
				for (i = 0; i < MAX_ATTEMPTS && !isCancelled(); ++i)
					if (getCategories()) break; // breaks if it succeeds getting the categories
				// All attempts failing leaves i at MAX_ATTEMPTS. A cancel leaves the loop early
				// with i lower, so it needs its own check.
				if (i == MAX_ATTEMPTS || isCancelled()) return false; // stops if it fails getting the categories
			}
			else
			{
				// publish the starting number to show the notification
				publishProgress(mStartPosition);
			}

			// Do-while so the first page always runs, since only a product response sets
			// mTotalCount. With 120 matched and a limit of 50, positions go 50, 100, 120 over
			// three requests.
			do
			{
				for (i = 0; i < MAX_ATTEMPTS && !isCancelled(); ++i)
				{
					log("start: " + mStartPosition);
					if (getProducts()) break; // breaks if it succeeds getting the products
				}

				if (i == MAX_ATTEMPTS || isCancelled()) return false; // stops if it fails getting the products

				// publish the number parsed
				publishProgress(mStartPosition);
			}
			while (mStartPosition < mTotalCount);

			// One retry on IllegalStateException. A second failure is printed, and the task
			// returns false.
			try
			{
				saveDataToDatabase();
			}
			catch (IllegalStateException ise)
			{
				ise.printStackTrace();

				try
				{
					saveDataToDatabase(); // one more try just to make sure
				}
				catch (IllegalStateException e)
				{
					e.printStackTrace();
					return false;
				}
			}

			return true;
		}

		@Override
		protected void onProgressUpdate(Integer... values)
		{
			// values[0] is the count fetched so far. The total is read from mTotalCount at
			// delivery time.
			mListener.onProgressUpdate(values[0], mTotalCount);
		}

		@Override
		protected void onPostExecute(Boolean success)
		{
			// AsyncTask does not call onPostExecute for a cancelled task, so a cancel reaches
			// neither listener method.
			if (success) mListener.onFinish();
			else mListener.onError();
		}
	}

	/** Start downloading. */
	public void start()
	{
		// Only start() clears the product list and position. resume() continues from
		// mStartPosition and appends to what was already downloaded.
		mProducts = new ArrayList<SoapProduct>();
		mStartPosition = 0;
		mTotalCount = 0;
		mTask = new DownloadProductsTask().execute();
	}

	/** Resume downloading. */
	public void resume()
	{
		// start() must have run first, or mProducts is null when a page is appended.
		mTask = new DownloadProductsTask().execute();
	}

	/** Cancel downloading. */
	public void cancel()
	{
		// start() or resume() must have run first, or mTask is null. The loops check isCancelled
		// only between attempts.
		mTask.cancel(true);
	}

	/**
	 * Get categories from server.
	 * 
	 * @return true if successful, false if an error occurred
	 */
	public boolean getCategories()
	{
		SoapService service = new SoapService(mApp);

		SoapSecurityToken securityToken;
		try
		{
			// A failure building the token counts as one failed attempt.
			securityToken = new SoapSecurityToken(mApp.getDBWrapper().getSetting("sourceKey"), mApp.getDBWrapper().getSetting("sourcePin"));
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}

		Hashtable<String, Object> parameters = new Hashtable<String, Object>();
		parameters.put("token", securityToken);

		mCategories = service.getProductCategories(parameters);

		// A null list means failure. An empty list still counts as success.
		if (mCategories != null) return true;
		else return false;

	}

	/**
	 * Get products from server.
	 * 
	 * @return true if successful, false if an error occurred
	 */
	public boolean getProducts()
	{
		SoapService service = new SoapService(mApp);

		SoapSecurityToken securityToken;
		try
		{
			securityToken = new SoapSecurityToken(mApp.getDBWrapper().getSetting("sourceKey"), mApp.getDBWrapper().getSetting("sourcePin"));
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}

		SoapSearchParam[] soapSearchParams;
		SoapSearchParam [] params =
			{
				SoapSearchParam.searchParamWithField("ProductRefNum", "gt", "0")
			};
		soapSearchParams = params;

		SoapSearchParamArray soapParamArray = new SoapSearchParamArray(soapSearchParams);

		Hashtable<String, Object> parameters = new Hashtable<String, Object>();
		parameters.put("token", securityToken);
		parameters.put("search", soapParamArray);
		parameters.put("matchall", "yes");
		// The offset advances by the products actually returned, not by RETURN_LIMIT.
		parameters.put("start", Integer.toString(mStartPosition));
		parameters.put("limit", RETURN_LIMIT); // fetch X number of items per request
		parameters.put("sort", "productid desc");

		SoapProductSearchResult results = service.searchProducts(parameters);

		if (results == null) return false;

		// The total is refreshed from every page, so the loop bound follows the server's latest
		// count.
		mTotalCount = results.getProductsMatched();
		mStartPosition += results.getProductsReturned();
		mProducts.addAll(results.getProducts());

		return true;
	}

	/** Store all the downloaded products and categories to the database. */
	private void saveDataToDatabase()
	{
		DBWrapper db = mApp.getDBWrapper();

		// Every stored category, product and inventory row is deleted and replaced with the
		// downloaded data.
		db.deleteCategories();

		// mCategories must be non-null here. It comes from this run or from an earlier run that
		// was resumed.
		List<Category> categories = new ArrayList<Category>(mCategories.size());
		for (SoapProductCategory c : mCategories)
			categories.add(new Category(c.getProductCategoryId(), c.getName()));

		db.createCategories(categories);

		db.deleteProducts();
		db.deleteInventories();

		int len = mProducts.size();

		List<Inventory> inventories = new ArrayList<Inventory>(len);
		List<ProductItem> products = new ArrayList<ProductItem>(len);

		for (int i = 0; i < len; ++i)
		{
			products.add(soapProductToProduct(mProducts.get(i)));

			// Each inventory row is keyed by its parent product's ref num, with fixed "0" and ""
			// for the last two fields.
			for (SoapProductInventory inv : mProducts.get(i).getInventoryList())
				inventories.add(new Inventory(mProducts.get(i).getProductRefNum(), inv.getLocation(), inv.getQtyOnHand(), "0", ""));
		}

		db.createProducts(products);
		db.createInventories(inventories);

		db.close();
	}

	/**
	 * Convert {@link com.talvilin.library.soap.SoapProduct} objects to
	 * {@link com.talvilin.library.struct.ProductItem} objects.
	 * 
	 * @param p the product to convert over
	 * @return product items
	 */
	private ProductItem soapProductToProduct(SoapProduct p)
	{
		p.getQuantityPricing();

		// Booleans are stored as strings. New rows always start with isFavorite and isSelected set
		// to "false".
		ProductItem ret =
			new ProductItem(p.getProductRefNum(),
							Boolean.toString(p.isEnabled()),
							"false", // isFavorite
							p.getDateAvailable(),
							p.getName(),
							Boolean.toString(p.isPhysicalGood()),
							p.getPrice().toString(),
							p.getWholesalePrice().toString(),
							p.getListPrice().toString(),
							p.getDateCreated(),
							p.getDescription(),
							p.getDateModified(),
							p.getSKU(),
							p.getTaxClass(),
							p.getImageURL(),
							p.getUPC(),
							p.getManufacturer(),
							p.getWeight().toString(),
							p.getCategoryName(),
							"false", // isSelected
							p.getShipWeight().toString(),
							p.getQuantityPricing()); // contains all quantity pricing

		// fix dates
		ret.setDateModified(p.getDateModified().replaceAll(":00$", "00"));
		// Only a trailing ":00" loses its colon: "+05:00" becomes "+0500", while "+05:30" is left
		// unchanged.
		ret.setDateCreated(p.getDateCreated().replaceAll(":00$", "00"));
		
		return ret;
	}

	/**
	 * Logging hook; does nothing.
	 * 
	 * @param s message
	 */
	private void log(String s)
	{
	}
}
