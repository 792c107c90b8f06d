/*
 * Shows one slide made of a title and an image. newInstance stores both in the arguments under
 * param_title and param_image, and onCreate reads them back. onCreateView then puts them into the
 * inflated fragment_slide layout and skips any view the layout lacks.
 */
package com.torvarel.kisskiss.slides;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvarel.kisskiss.R;

public class SlideFragment extends Fragment {

  private String title;
  private int imageRes;

  public SlideFragment() {
  }

  public static SlideFragment newInstance(String title, int imageRes) {
    SlideFragment f = new SlideFragment();
    Bundle b = new Bundle();
    b.putString("param_title", title);
    b.putInt("param_image", imageRes);
    f.setArguments(b);
    return f;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (getArguments() != null) {
      title = getArguments().getString("param_title");
      // If the key is absent, getInt returns its default of 0.
      imageRes = getArguments().getInt("param_image");
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.fragment_slide, container, false);

    TextView titleView = (TextView) v.findViewById(R.id.slide_title);
    if (titleView != null) {
      titleView.setText(title);
    }

    ImageView imgView = (ImageView) v.findViewById(R.id.slide_image);
    if (imgView != null) {
      imgView.setImageResource(imageRes);
    }

    return v;
  }
}
