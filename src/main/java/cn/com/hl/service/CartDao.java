/*
 * Stores the shopping cart in the SQLite "cart" table opened through DatabaseHelper. All columns
 * are held as strings and parsed into numbers only for totals and amount changes. getInstance
 * lazily creates one shared instance, which keeps the first Context it was given. Each method
 * reopens the database and stores it in the shared database field. Only clearCarts and deleteCart
 * close it afterwards. The amount-changing methods read the current row through findCart before
 * writing.
 */
package cn.com.hl.service;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.com.hl.model.CartBean;
import cn.com.hl.util.ApiUtils;

import java.util.ArrayList;
import java.util.List;

public class CartDao { 
    private DatabaseHelper dbHelper = null; 
    private static CartDao instance = null;
    SQLiteDatabase database;
    public CartDao(Context context) { 
        dbHelper = new DatabaseHelper(context); 
    }
    
    public static CartDao getInstance(Context context) {
    	if (instance == null) {
    		instance = new CartDao(context);
    	}
    	return instance;
    }
    
    /**
     * returns how many items in cart
     */
    public long countCarts() {
        // count(*) always returns exactly one row, so moveToFirst succeeds even on an empty table,
        // and the result is then 0.
        database = dbHelper.getReadableDatabase(); 
        Cursor cursor = database.rawQuery("select count(*) from cart", null);
        cursor.moveToFirst();
        long count = cursor.getLong(0);
        cursor.close();
        return count;
    }

    /**
     * judge a product is in cart or not
     * @param productId
     */
    public boolean containsProduct(String productId) {
    	database = dbHelper.getReadableDatabase();
        Cursor cursor = database.rawQuery("select product_id from cart where product_id=?", new String[]{productId});
        if (cursor.moveToFirst()) {
        	String id = cursor.getString(cursor.getColumnIndex("product_id"));
        	cursor.close();
        	// The WHERE clause already matches product_id; the equality check only confirms the
        	// first row returned.
        	if (id.equals(productId))  {
        		return true;
        	}
        	return false;
        } else {
        	cursor.close();
        	return false;
        }
    }
    
    /**
     * list carts in cart with a offset and limit
     * @param offset
     * @param limit
     */
    public List<CartBean> listCarts(int offset, long limit) { 
        List<CartBean> beans = new ArrayList<CartBean>(); 
        database = dbHelper.getReadableDatabase(); 
        // SQLite's "LIMIT offset,count" form applies. With offset 10 and limit 5, it skips 10 rows
        // and returns at most 5. There is no ORDER BY, so which rows count as "first" follows
        // SQLite's scan order.
        Cursor cursor = database.rawQuery("select * from cart limit ?,?", new String[]{String.valueOf(offset), String.valueOf(limit)}); 
    	while(cursor.moveToNext()) { 
            String product_id = cursor.getString(cursor.getColumnIndex("product_id"));
            String title = cursor.getString(cursor.getColumnIndex("title")); 
            String thumb = cursor.getString(cursor.getColumnIndex("thumb"));
            String amount = cursor.getString(cursor.getColumnIndex("amount"));
            String is_stock = cursor.getString(cursor.getColumnIndex("is_stock"));
            String price = cursor.getString(cursor.getColumnIndex("price"));
            String type = cursor.getString(cursor.getColumnIndex("type"));
            String integral = cursor.getString(cursor.getColumnIndex("integral"));
            CartBean cart = new CartBean(product_id, title, thumb, amount, is_stock, price, type, integral); 
            beans.add(cart); 
    	} 
        cursor.close(); 
        return beans;
    }
    
    /**
     * total price of carts
     * @param offset
     * @param limit
     */
    public double totalPrice(int offset, long limit) {
    	double total = 0;
        database = dbHelper.getReadableDatabase(); 
        Cursor cursor = database.rawQuery("select * from cart limit ?,?", new String[]{String.valueOf(offset), String.valueOf(limit)}); 
    	while(cursor.moveToNext()) { 
            String amount = cursor.getString(cursor.getColumnIndex("amount"));
            String price = cursor.getString(cursor.getColumnIndex("price"));
            // Both columns must hold numeric strings, otherwise Double.valueOf throws. For
            // example, price "2.50" and amount "3" add 7.5 to the total.
            double amountDbl = Double.valueOf(amount);
            double priceDbl = Double.valueOf(price);
            total = total + priceDbl * amountDbl;
    	} 
        cursor.close();
        
        // The running sum is rounded once, at the end, by ApiUtils.roundToCents.
        return ApiUtils.roundToCents(total);
    }

    /**
     * find one cart with it's product_id
     * @param product_id
     */
    public CartBean findCart(String product_id) { 
    	CartBean cart;
        database = dbHelper.getReadableDatabase(); 
        Cursor cursor = database.rawQuery("select * from cart where product_id=?", new String[]{product_id}); 
    	// Returns null when no row matches, which the amount methods depend on to detect a missing
    	// product.
    	if (cursor.moveToFirst()) {
        String title = cursor.getString(cursor.getColumnIndex("title")); 
        String thumb = cursor.getString(cursor.getColumnIndex("thumb"));
        String amount = cursor.getString(cursor.getColumnIndex("amount"));
        String is_stock = cursor.getString(cursor.getColumnIndex("is_stock"));
        String price = cursor.getString(cursor.getColumnIndex("price"));
        String type = cursor.getString(cursor.getColumnIndex("type"));
        String integral = cursor.getString(cursor.getColumnIndex("integral"));
        cart = new CartBean(product_id, title, thumb, amount, is_stock, price, type, integral);
        cursor.close();
		} else {
			cursor.close();
			return null;
		}
        return cart;
    }
    
    /**
     * clear carts
     */
    public void clearCarts() {
    	database = dbHelper.getWritableDatabase(); 
    	database.execSQL("delete from cart ");
		database.close();
    }
    
    /**
     * delete a cart 
     * @param product_id
     */
    public void deleteCart(String product_id) { 
    	database = dbHelper.getWritableDatabase(); 
    	database.execSQL("delete from cart where product_id=?",   
    			new Object[]{product_id});  
		database.close();
    }
    
    /**
     * delete many carts
     * @param carts
     */
    public void deleteCarts(List<CartBean> carts) {
    	// Each deleteCart call opens and closes the database again.
    	for (CartBean cart: carts) {
    		deleteCart(cart.getProduct_id());
    	}
    } 
    
    /**
     * insert a cart 
     * @param cart
     */
    public void insertCart(CartBean cart) { 
    	database = dbHelper.getWritableDatabase(); 
    	database.execSQL("insert into cart(product_id, title, thumb, amount, is_stock,price,type,integral) values(?,?,?,?,?,?,?,?)", 
    			new Object[]{cart.getProduct_id(), cart.getTitle(), cart.getThumb(), cart.getAmount(), cart.getIs_stock(), cart.getPrice(), cart.getType(), cart.getIntegral()}); 
    }
    
    /**
     * add amount of a cart
     * @param cart
     * @param increment
     */
    public void addAmount(CartBean cart, int increment) {
    	database = dbHelper.getWritableDatabase(); 
    	// findCart returns null for an unknown product, so this method expects the product to be
    	// in the cart already. For example, stored "3" with an increment of 2 becomes "5"; a
    	// negative increment lowers the amount.
    	CartBean tempCart = findCart(cart.getProduct_id());
    	String amountStrOld = tempCart.getAmount();
    	int amountNumOld= Integer.valueOf(amountStrOld);
		int amount = amountNumOld + increment;
		String amountStr = String.valueOf(amount);
    	database.execSQL("update cart set amount=? where product_id=?", 
    			new Object[]{amountStr, cart.getProduct_id()});
    }

    /**
     * replace all carts with carts list
     * @param carts
     */
    public void replaceCarts(List<CartBean> carts) {
    	// Clearing first means the table ends up holding the given list rather than a merge of old
    	// and new rows.
    	clearCarts();
    	for (CartBean cart: carts) {
    		insertCart(cart);
    	}
    }
    
    /**
     * add cart quantity
     * @param cart
     */
    public void increaseAmount(CartBean cart) {
    	database = dbHelper.getWritableDatabase(); 
    	CartBean tempCart = findCart(cart.getProduct_id());
    	String amountStr = tempCart.getAmount();
    	// Here the passed cart's amount is a delta added to the stored amount, for example stored
    	// "2" plus "3" becomes "5". Compare updateAmount, which overwrites the amount.
    	String amountChange = cart.getAmount();
    	int amount = Integer.valueOf(amountStr) + Integer.valueOf(amountChange);
		amountStr = String.valueOf(amount);
    	database.execSQL("update cart set amount=? where product_id=?", 
    			new Object[]{amountStr, cart.getProduct_id()});
    }
    
    /**
     * modify cart quantity
     * @param cart
     */
    public void updateAmount(CartBean cart) {
    	database = dbHelper.getWritableDatabase(); 
    	CartBean tempCart = findCart(cart.getProduct_id());
    	// When the product is missing, nothing is written. Parsing the value and turning it back
    	// into a string normalises it, for example "03" is stored as "3", and throws on
    	// non-integer text.
    	if (tempCart != null) {
    	int amount = Integer.valueOf(cart.getAmount());
    	String amountStr = String.valueOf(amount);
    	database.execSQL("update cart set amount=? where product_id=?", 
    			new Object[]{amountStr, cart.getProduct_id()});
    	}
    }
}
