/*
 * Shows one list row with a status stripe, an image, a title, a description and a timestamp, and
 * fills it from a contact or a phone. Factory methods inflate layouts whose root is this class,
 * and bind looks up the child views once for every setter to reuse. For a contact, the row asks Rt
 * for a sized picture with itself as consumer and the mailbox id as parameter, and it may start a
 * mailbox search whose single result comes back through onSearchMailbox. The mailbox id and the
 * view tag record what the row currently shows, so late picture or search callbacks for a reused
 * row are dropped.
 */
package com.ralvolio.UCMobile.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jaltatia.ilinkpro.R;
import com.ralvolio.UCMobile.Rt;
import com.ralvolio.UCMobile.pict.UmPictureLoader;
import com.ralvolio.UCMobile.ucobjects.UCContactRuntime;
import com.ralvolio.UCMobile.ucobjects.UCPhoneBase;
import com.ralvolio.UCMobile.umst.Umst;

import java.util.Vector;

/*
 * List row with a status stripe, an image, a title, a description and a timestamp.
 */
public class UniListItem extends RelativeLayout implements UmPictureLoader.IUmPicureConsumer, Umst.IUCSearchMailbox {

  // Stripe color for a contact who is on the phone
  private static final int COLOR_BUSY = 0xFFFF8000;

  private ImageView viewImage;
  private TextView viewTitle, viewDescription, viewTimestamp;
  private View viewStatusStripe;

  /**
   * Image waiting for the animated path; each posted run shows whatever value is here when it
   * runs.
   */
  private Object imgNew = null;
  private Runnable runnableUpdateImage = null;
  /**
   * Mailbox id of the picture this row expects; onPicture ignores results whose parameter differs,
   * and reset clears it.
   */
  private String mailboxIdImage = null;
  /**
   * Title color captured before the first custom color is applied, so setTitleColor(null) can
   * restore it.
   */
  private Integer defaultColor = null;
  
  /**
   * Set only by createLarge; it makes the requested mailbox picture 80 instead of 48.
   */
  private boolean large = false;
  
  /**
   * Free slots for callers, zeroed by reset along with tag1 and tag2.
   */
  public long tagLong1 = 0;
  public long tagLong2 = 0;  
  public int tagInt1 = 0;
  public int tagInt2 = 0;  
  public Object tag1 = null;
  public Object tag2 = null;   

  /**
   * Reuses a recycled row after clearing it; any other view, or null, gives a fresh normal-size
   * row and never a large one.
   */
  public static UniListItem recreate(View recycled, Context context) {
    if (recycled instanceof UniListItem) {
      UniListItem uli = (UniListItem) recycled;
      uli.reset();
      return uli;
    } else {
      return UniListItem.create(context);
    }
  }

  public static UniListItem create(Context context) {
    return create(LayoutInflater.from(context));
  }

  public static UniListItem create(LayoutInflater inflater) {
    // The layout root must be a UniListItem or the cast throws; it is inflated without a parent.
    UniListItem result = (UniListItem) inflater.inflate(R.layout.uni_list_item, null, false);
    return result;
  }

  public static UniListItem createLarge(Context context) {
    return createLarge(LayoutInflater.from(context));
  }

  public static UniListItem createLarge(LayoutInflater inflater) {
    UniListItem result = (UniListItem) inflater.inflate(R.layout.uni_list_item_large, null, false);
    result.large = true;
    return result;
  }

  public UniListItem(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  public UniListItem(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public UniListItem(Context context) {
    super(context);
  }

  private void bind() {
    // A non-null stripe means the lookups already ran, so every setter can call bind cheaply.
    if (viewStatusStripe != null) return;
    viewStatusStripe = findViewById(R.id.status_stripe);
    viewImage = (ImageView) findViewById(R.id.image);
    viewTitle = (TextView) findViewById(androidx.media.R.id.title);
    viewDescription = (TextView) findViewById(R.id.description);
    viewTimestamp = (TextView) findViewById(R.id.timestamp);
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();
    bind();
  }

  public void setImage(Object image, boolean animate) {
    if (!animate) {
      setImage(image);
      return;
    }
    
    // The runnable is created once and reads imgNew at run time, so several posts before it runs
    // all show the latest image.
    imgNew = image;

    if (runnableUpdateImage == null)
      runnableUpdateImage = new Runnable() {
        @Override
        public void run() {
          setImage(imgNew);
        }
      };
    post(runnableUpdateImage);
  }

  public void setImage(Object image) {
    bind();
    boolean success = image != null;

    if (success) {
      if (image instanceof Bitmap) {
        viewImage.setImageBitmap((Bitmap) image);
      } else if (image instanceof Drawable) {
        viewImage.setImageDrawable((Drawable) image);
      } else if (image instanceof Integer) {
        viewImage.setImageResource((Integer) image);
      } else {
        success = false;
      }
    }

    // Null or an unsupported type hides the image but keeps its space, because INVISIBLE is used
    // rather than GONE.
    viewImage.setVisibility(success ? View.VISIBLE : View.INVISIBLE);

  }

  public void setStatus(int color) {
    bind();
    // Color.TRANSPARENT marks no status; translateMailboxColor returns it for a null contact.
    if (color == Color.TRANSPARENT) {
      viewStatusStripe.setVisibility(View.INVISIBLE);
    } else {
      viewStatusStripe.setVisibility(View.VISIBLE);
      viewStatusStripe.setBackgroundColor(color);
    }
  }

  public void setStatus(Status status) {
    bind();
    // NONE is null, so passing null also hides the stripe; OFFLINE and any other value fall back
    // to gray.
    if (status == Status.NONE) {
      viewStatusStripe.setVisibility(View.INVISIBLE);
    } else {
      int color = Color.GRAY;
      if (status == Status.AVAILABLE)
        color = Color.GREEN;
      else if (status == Status.UNAVAILABLE)
        color = Color.RED;
      else if (status == Status.BUSY)
        color = COLOR_BUSY;
      setStatus(color);
    }
  }
  
  /**
   * Unlike the other setters this does not call bind, so viewTitle must already be bound by
   * inflation.
   */
  public void setTitleColor(Integer color) {
    if (color == null) {
      if (defaultColor == null)
        return;
      viewTitle.setTextColor((int) defaultColor);
    } else {
      if (defaultColor == null) defaultColor = viewTitle.getTextColors().getDefaultColor();
      viewTitle.setTextColor((int) color);
    }
  }

  public void setTitle(String title) {
    bind();
    if (title == null) title = "";
    viewTitle.setText(title);
  }

  public void setDescription(String description) {
    bind();
    if (description == null) description = "";
    viewDescription.setText(description);
  }

  public void setTimestamp(String timestamp) {
    bind();
    if (timestamp == null) timestamp = "";
    viewTimestamp.setText(timestamp);
  }
  
  /**
   * Returns the row to a blank state; clearing mailboxIdImage and the tag turns pending picture
   * and search callbacks for the old content into no-ops.
   */
  public void reset() {
    bind();
    viewStatusStripe.setVisibility(View.INVISIBLE);
    viewImage.setVisibility(View.INVISIBLE);
    viewTitle.setText("");
    viewDescription.setText("");
    viewTimestamp.setText("");
    setTag(null);
    
    mailboxIdImage = null;

    tagLong1 = 0;
    tagLong2 = 0;  
    tagInt1 = 0;
    tagInt2 = 0;  
    tag1 = null;
    tag2 = null;
  }

  public void setMailboxImage(String mailboxId, String title, Rt imgResources) {
    setMailboxImageInt(mailboxId, title, imgResources, false);
  }

  private Object getMailboxImagePlaceholder() {
    return R.drawable.userpic_placeholder;
  }

  private void setMailboxImageInt(String mailboxId, String title, Rt imgResources, boolean animate) {

    // A mailbox id of "0" counts as no mailbox and shows the placeholder.
    if ("0".equals(mailboxId)) mailboxId = null;

    if (mailboxId == null) {
      setImage(getMailboxImagePlaceholder(), animate);
    } else {
      mailboxIdImage = mailboxId;

      // Requests a picture with this row as consumer and mailboxId as parameter; a null result
      // shows the placeholder, and a later onPicture carrying the same id replaces it.
      Object image = imgResources.getImageSized(1, mailboxId, title, large ? 80 : 48, 2, false, this, mailboxId, null);
      if (image == null) image = getMailboxImagePlaceholder();
      setImage(image, animate);
    }
  }

  public void setMailboxImage(UCContactRuntime mailbox, Rt imgResources) {
    setMailboxImageInt(mailbox, imgResources, true, false, true);
  }

  /**
   * With resources and a nonzero MailboxID it loads by id and stops; otherwise force shows the
   * placeholder, and if allowed a search by the Mailbox string starts with imgResources as tag,
   * which onSearchMailbox casts back to Rt.
   */
  public void setMailboxImageInt(UCContactRuntime mailbox, Rt imgResources, boolean allowSearch, boolean animate, boolean force) {

    // Set before any branch, so a MailboxID of 0 stores "0".
    mailboxIdImage = String.valueOf(mailbox.MailboxID);

    if (imgResources != null && mailbox.MailboxID != 0) {
      setMailboxImage(mailboxIdImage, mailbox.toString(), imgResources);
      return;
    }

    if (force) setImage(getMailboxImagePlaceholder(), animate);

    if (imgResources == null) return;

    Umst umst = imgResources.umst;
    if (allowSearch && mailbox.Mailbox != null && mailbox.Mailbox.length() > 0 && umst != null) {
      try {
        umst.UCGetMailbox(mailbox.Mailbox, this, imgResources);
      } catch (Exception ex) {
        // search failures are ignored
      }
    }
  }

  /**
   * Example: logged in and available but on the phone gives COLOR_BUSY; logged in but unavailable
   * gives red; not logged in gives gray whatever the availability.
   */
  public static int translateMailboxColor(UCContactRuntime contact) {
    if (contact == null) return Color.TRANSPARENT;
    int color = Color.GRAY;
    if (contact.LoggedIn) {
      if (contact.Availability) {
        color = Color.GREEN;
        if (contact.OnThePhone()) color = COLOR_BUSY;
      } else
        color = Color.RED;
    }
    
    return color;
  }
  
  public void setMailboxLocation(UCContactRuntime contact) {
    setDescription(contact.LocationName);
    setStatus(translateMailboxColor(contact));
  }
  
  /**
   * A null contact leaves the row blank; otherwise the contact becomes the tag, which
   * onSearchMailbox compares by identity.
   */
  public void setMailbox(UCContactRuntime contact, Rt imgResources) {
    reset();

    if (contact == null) return;
    setTag(contact);

    setMailboxLocation(contact);
    setTitle(contact.toString());
    setMailboxImage(contact, imgResources);
  }
  
  public void setPhone(UCPhoneBase phone) {
    reset();
    setTag(phone);
    
    setImage(R.drawable.nw_actions_answer);
    setTitle(phone.toString());
  }

  @SuppressLint("ParserError")
  @Override
  public void onPicture(UmPictureLoader pm, int index, String source, Bitmap bm, Object pararm, Object key) {
    // Drops pictures meant for another mailbox, as when the row was reused before loading
    // finished; a match is applied through a post to the view.
    if (pararm != null && pararm.equals(mailboxIdImage)) {
      setImage(bm, true);
    }
  }

  @SuppressLint("ParserError")
  @Override
  public void onSearchMailbox(Vector<UCContactRuntime> contacts, Object tag) {
    // Uses only a single match, and only if the row still holds that same contact object; the
    // image then loads by its MailboxID with animation.
    if (contacts.size() == 1) {
      UCContactRuntime contact = contacts.get(0);
      if (contact == getTag()) {      
        setMailboxImageInt(String.valueOf(contact.MailboxID), contact.toString(), (Rt) tag, true);
      }
    }
  }

  /**
   * Markers compared by identity; NONE is null rather than an instance.
   */
  public static class Status {
    private Status() { }

    public static final Status AVAILABLE = new Status();
    public static final Status UNAVAILABLE = new Status();
    public static final Status BUSY = new Status();
    public static final Status OFFLINE = new Status();
    public static final Status NONE = null;
  }
  
}
