/*
 * A list row for a mailbox, with name text, description or location text, a picture and a coloured
 * status stripe. Bind looks up the child views from the inflated layout after inflation and again
 * at the start of each setter. setSimple fills a plain row and can add a two-colour status. set
 * takes a contact, tags the row with it, and derives the stripe colour and location text from the
 * contact's state.
 */
package com.ralvolio.UCMobile.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jaltatia.ilinkpro.R;
import com.ralvolio.UCMobile.ucobjects.UCContactRuntime;

public class MailboxListItem extends RelativeLayout
{

   public ImageView imageviewUserpic;
   public View viewStatusStripe;
   public TextView textMailbox;
   public TextView textMailboxDesc;

   public long mailboxId = 0;

   public MailboxListItem(Context context)
   {
      super(context);
   }

   public MailboxListItem(Context context, AttributeSet attrs)
   {
      super(context, attrs);
   }

   public MailboxListItem(Context context, AttributeSet attrs, int defStyle)
   {
      super(context, attrs, defStyle);
   }

   private void Bind()
   {
      // Bind does its work once: a found stripe view marks the lookups as done. If the layout
      // lacks the stripe, every call repeats the lookups.
      if (viewStatusStripe != null)
         return;

      viewStatusStripe = findViewById(R.id.status_stripe);
      imageviewUserpic = (ImageView) findViewById(R.id.userpic);
      textMailbox = (TextView) findViewById(R.id.mailbox_name);
      textMailboxDesc = (TextView) findViewById(R.id.mailbox_desc);
   }

   @Override
   protected void onFinishInflate()
   {
      super.onFinishInflate();
      Bind();
   }

   //simple image setter
   public void setImage(Object image, boolean force)
   {
      // A null image is ignored unless forced, and forcing with null hides the picture.
      if (image == null)
         if (!force)
            return;

      Bind();

      int vis = View.VISIBLE;

      boolean imgset = false;
      if (image != null)
      {
         if (image instanceof Bitmap)
         {
            imageviewUserpic.setImageBitmap((Bitmap) image);
            imgset = true;
         }
         else if (image instanceof Drawable)
         {
            imageviewUserpic.setImageDrawable((Drawable) image);
            imgset = true;
         }
         else if (image instanceof Integer)
         {
            imageviewUserpic.setImageResource((Integer) image);
            imgset = true;
         }
      }

      // A null image or an unsupported type hides the picture with INVISIBLE, which keeps its
      // space in the layout.
      if (imgset == false)
         vis = View.INVISIBLE;

      imageviewUserpic.setVisibility(vis);
   }

   public void setSimple(String mbx, String name, Object image, boolean forceImage, Boolean status)
   {
      setSimple(mbx, name, image, forceImage);
      // A null status leaves the stripe hidden, because the four-argument overload has just made
      // it invisible. True shows green and false shows orange.
      if (status == null)
         return;

      viewStatusStripe.setVisibility(View.VISIBLE);
      int col;
      if (status)
         col = Ui.COLOR_GREEN;
      else
         col = Ui.COLOR_ORANGE;
      viewStatusStripe.setBackgroundColor(col);
   }

   //for controls that do NOT specialize in presence
   public void setSimple(String mbx, String name, Object image, boolean forceImage)
   {
      Bind();

      viewStatusStripe.setVisibility(View.INVISIBLE);
      textMailbox.setText(mbx);
      // The picture is applied even when image is null, so a null image hides it.
      setImage(image, true);
      textMailboxDesc.setText(name);
   }

   public void noStatus()
   {
      viewStatusStripe.setVisibility(View.INVISIBLE);
   }

   public void setLocation(UCContactRuntime mbx, String forcedLocation)
   {
      if (mbx == null)
         return;

      Bind();

      // Stripe colour rules: logged out is gray; logged in but unavailable is red; available and
      // on the phone is orange; available and off the phone is green. For example, LoggedIn true,
      // Availability true and OnThePhone() true gives orange.
      int color = Ui.COLOR_GRAY;
      if (mbx.LoggedIn)
         if (mbx.Availability)
            if (!mbx.OnThePhone())
               color = Ui.COLOR_GREEN;
            else
               color = Ui.COLOR_ORANGE;
         else
            color = Ui.COLOR_RED;
      else
         color = Ui.COLOR_GRAY;

      viewStatusStripe.setBackgroundColor(color);
      viewStatusStripe.setVisibility(View.VISIBLE);

      // A null or empty location hides the description but keeps its space.
      if (mbx.LocationName == null || mbx.LocationName.length() == 0)
         textMailboxDesc.setVisibility(View.INVISIBLE);
      else
      {
         textMailboxDesc.setText(mbx.LocationName);
         textMailboxDesc.setVisibility(View.VISIBLE);
      }
   }

   public void set(UCContactRuntime mbx, Object image, boolean forceImage, String forcedLocation)
   {
      if (mbx == null)
         return;

      Bind();

      //set tag to this mailbox
      setTag(mbx);

      textMailbox.setText(mbx.toString());

      setImage(image, true);

      setLocation(mbx, forcedLocation);
   }
}
