/*
 * Binds each bookmarks row to a rowlayout list item: newView inflates the layout, and bindView,
 * called for new and recycled rows, reads the columns by name and fills the views. Prices are
 * stored in hundredths and shown with the currency and two decimals, the first struck through,
 * then the signed percentage change and a rating bar.
 */
package evmevel.playlist.widget;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import evmevel.playlist.R;
import evmevel.playlist.database.PlaylistTable;

public class AppsCursorAdapter extends CursorAdapter {

  private LayoutInflater mLayoutInflater;

  public AppsCursorAdapter(Context context, Cursor cursor) {
    // Observes the cursor's content so data changes reach the adapter through onContentChanged.
    super(context, cursor, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
    this.mContext = context;
    this.mLayoutInflater = LayoutInflater.from(context);
  }

  @Override
  public View newView(Context context, Cursor cursor, ViewGroup parent) {
    // attachToRoot is false because the list attaches the returned row itself.
    return mLayoutInflater.inflate(R.layout.rowlayout, parent, false);
  }

  @Override
  public void bindView(View v, Context context, Cursor cursor) {

    // getColumnIndexOrThrow throws IllegalArgumentException when the cursor's projection lacks a
    // column.
    long id = cursor.getLong(cursor.getColumnIndexOrThrow(PlaylistTable.COLUMN_ID));
    String uuid = cursor.getString(cursor.getColumnIndexOrThrow(PlaylistTable.COLUMN_UUID));
    String title = cursor.getString(cursor.getColumnIndexOrThrow(PlaylistTable.COLUMN_TITLE));
    String author = cursor.getString(cursor.getColumnIndexOrThrow(PlaylistTable.COLUMN_AUTHOR));
    long price = cursor.getLong(cursor.getColumnIndexOrThrow(PlaylistTable.COLUMN_PRICE));
    long price_ = cursor.getLong(cursor.getColumnIndexOrThrow(PlaylistTable.COLUMN_PRICE_));
    String currency = cursor.getString(cursor.getColumnIndexOrThrow(PlaylistTable.COLUMN_CURRENCY));
    String rating = cursor.getString(cursor.getColumnIndexOrThrow(PlaylistTable.COLUMN_RATING));

    // percentage change from the original price to the current one
    long discount = -1 * ((price - price_) * 100 / price);
    TextView uuid_ = (TextView) v.findViewById(R.id.app_uuid);
    uuid_.setText(uuid);
    ImageView id_ = (ImageView) v.findViewById(R.id.app_id);
    // The row id travels as the image view's tag, for code that reads it from the view.
    id_.setTag(id);
    TextView title_ = (TextView) v.findViewById(R.id.app_title);
    title_.setText(title);
    TextView author_ = (TextView) v.findViewById(R.id.app_author);
    author_.setText(author);
    TextView price_orig = (TextView) v.findViewById(R.id.app_price);
    price_orig.setPaintFlags(price_orig.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
    // Example: price 499 with currency USD shows "USD 4.99".
    price_orig.setText(
        currency + " " + String.format("%.2f", price / 100.0));
    TextView price_sale = (TextView) v.findViewById(R.id.app_price_);
    price_sale.setText(
        currency + " " + String.format("%.2f", price_ / 100.0));
    TextView discount_ = (TextView) v.findViewById(R.id.app_discount);
    // Example: price 499, price_ 299 gives 20000/499 truncated to 40, negated to -40, shown as
    // "-40%" in green; price 299, price_ 499 truncates toward zero to -66, giving "+66%" in red;
    // equal prices hide the label.
    discount_.setVisibility((discount == 0) ? View.INVISIBLE : View.VISIBLE);
    discount_.setTextColor((discount < 0) ? Color.parseColor("#4E9258") : Color.parseColor("#F70D1A"));
    discount_.setText(((discount > 0) ? "+" : "") + discount + "%");
    RatingBar rating_ = (RatingBar) v.findViewById(R.id.app_rating);
    // The rating text must parse as a float or NumberFormatException is thrown.
    rating_.setRating(Float.parseFloat(rating));
  }
}
