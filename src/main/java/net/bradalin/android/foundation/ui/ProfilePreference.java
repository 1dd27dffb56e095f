/*
 * Preference row showing the signed-in user's name, email and profile picture. All three are read
 * from app.getUserInfo() each time the view is created, so a recreated row reflects current data.
 * Picture loading is handed to ProfilePicture with the hosting activity, the user id and
 * ICON_SIZE.
 */
package net.bradalin.android.foundation.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import net.bradalin.android.foundation.R;
import net.bradalin.android.foundation.app.ABradalinApp;
import net.bradalin.android.foundation.util.IBradalinActivity;
import net.bradalin.android.foundation.util.ProfilePicture;
import net.bradalin.android.foundation.util.TaskManager;

public class ProfilePreference extends Preference {
  /**
   * Size requested from ProfilePicture for the picture.
   */
  private final static int ICON_SIZE = 64; 
  TaskManager tasks = new TaskManager();
  
  public ProfilePreference(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @SuppressLint("MissingSuperCall")
  @Override
  protected View onCreateView(ViewGroup parent) {
    // The casts require the application to be an ABradalinApp and the preference's context to
    // implement IBradalinActivity.
    ABradalinApp app = (ABradalinApp) getContext().getApplicationContext();
    LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // The row is built only from profile_preference; super is not called, so the standard
    // preference view is not used.
    View rv = li.inflate(R.layout.profile_preference, parent, false);
    TextView userText = (TextView) rv.findViewById(R.id.user);
    userText.setText(app.getUserInfo().getFormattedName());
    
    TextView emailText = (TextView) rv.findViewById(R.id.email);
    emailText.setText(app.getUserInfo().getEmail());
    
    ImageView icon = (ImageView) rv.findViewById(R.id.icon);
    // Loading is left to ProfilePicture, which fills the ImageView itself for this user id.
    ProfilePicture.getInstance().setImageViewBitmap((IBradalinActivity) getContext(), icon, app.getUserInfo().getId(), ICON_SIZE);
    
    return rv;
  }
}
