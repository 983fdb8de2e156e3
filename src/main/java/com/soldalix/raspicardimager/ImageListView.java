/*
 * List adapter that renders each string as one row with a text label and an icon. The text up to
 * the first newline is drawn 1.3 times larger as a heading, and the rest stays normal size. The
 * icon is chosen by case-sensitive substring tests on the whole string.
 */
package com.soldalix.raspicardimager;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class ImageListView extends ArrayAdapter<String> {
  private final Context context;
  private final String[] values;
  public ImageListView(Context context, String[] values) {
    super(context, R.layout.rowlayout, values);
    this.context = context;
    this.values = values;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // Each call inflates a new row; convertView is not reused.
    View rowView = inflater.inflate(R.layout.rowlayout, parent, false);
    TextView textView = (TextView) rowView.findViewById(R.id.label);
    ImageView imageView = (ImageView) rowView.findViewById(R.id.icon);

    String text = values[position];
    int firstline = text.indexOf('\n');
    // With no newline, the whole string counts as the heading, so the span covers all of it.
    if(firstline==-1) firstline=text.length();
    SpannableString spannable=  new SpannableString(text);

    spannable.setSpan(new RelativeSizeSpan(1.3f), 0,firstline, 0); // set size

    textView.setText(spannable);
    textView.setTextColor(Color.GRAY);
    
    imageView.setImageResource(R.drawable.sd);
    // The tests run in order and each match overwrites the icon, so the last matching word wins. A
    // path such as /storage/UsbDriveA gets the USB drive icon.
    if(text.contains("internal"))
    imageView.setImageResource(R.drawable.ram);
    if(text.contains("Sd"))
        imageView.setImageResource(R.drawable.sd);    
    if(text.contains("Usb"))
        imageView.setImageResource(R.drawable.usbdrive);
    if(text.contains("NOOBS"))
        imageView.setImageResource(R.drawable.raspbian);        
    if(text.contains("PINN"))
        imageView.setImageResource(R.drawable.raspbian);
    if(text.contains("Raspbian"))
        imageView.setImageResource(R.drawable.raspbian);    
    


    return rowView;
  }
}
