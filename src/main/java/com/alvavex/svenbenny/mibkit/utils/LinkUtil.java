/*
 * Classifies a link by its URI scheme into the TYPE constants and acts on it. For in-app schemes
 * (popup, jump, media, internal, trigger), handle posts an EventBus event. For mailto, youtube,
 * tel and sms it starts an Android activity. For unknown, http, https and share it returns false,
 * leaving those links to the caller. Scheme matching ignores case, and any string beginning with
 * "/" counts as a jump.
 */
package com.alvavex.svenbenny.mibkit.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.IntDef;

import com.alvavex.svenbenny.mibkit.events.InternalLinkEvent;
import com.alvavex.svenbenny.mibkit.events.JumpEvent;
import com.alvavex.svenbenny.mibkit.events.MediaEvent;
import com.alvavex.svenbenny.mibkit.events.PopupEvent;
import com.alvavex.svenbenny.mibkit.events.TriggerEvent;

import de.greenrobot.event.EventBus;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Util which is responsible to detect which what type a link has and create a appropriate event to handle the action.
 */

public class LinkUtil
{

    public static final String SCHEME_JUMP = "jump";
    public static final String SCHEME_POPUP = "popup";
    public static final String SCHEME_MEDIA = "media";
    public static final String SCHEME_INTERNAL = "internal";
    public static final String SCHEME_MAILTO = "mailto";
    public static final String SCHEME_HTTP = "http";
    public static final String SCHEME_HTTPS = "https";
    public static final String SCHEME_TRIGGER = "trigger";
    public static final String SCHEME_YOUTUBE = "youtube";
    public static final String SCHEME_SMS = "sms";
    public static final String SCHEME_TEL = "tel";
    public static final String SCHEME_SHARE = "share";


    /**
     * Source-only IntDef, so lint checks that getType results and LinkType values come from the
     * constants below.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({TYPE_UNKNOWN, TYPE_JUMP, TYPE_POPUP, TYPE_MEDIA, TYPE_INTERNAL, TYPE_MAILTO, TYPE_HTTP, TYPE_HTTPS, TYPE_TRIGGER, TYPE_YOUTUBE, TYPE_TEL, TYPE_SMS, TYPE_SHARE})
    public @interface LinkType {}

    public static final int TYPE_UNKNOWN = 0;
    public static final int TYPE_JUMP = 1;
    public static final int TYPE_POPUP = 2;
    public static final int TYPE_MEDIA = 3;
    public static final int TYPE_INTERNAL = 4;
    public static final int TYPE_MAILTO = 5;
    public static final int TYPE_HTTP = 6;
    public static final int TYPE_HTTPS = 7;
    public static final int TYPE_TRIGGER = 8;
    public static final int TYPE_YOUTUBE = 9;
    public static final int TYPE_TEL = 10;
    public static final int TYPE_SMS = 11;
    public static final int TYPE_SHARE = 12;


    /**
     * identifies based on the given string which link type who has
     */
    @LinkType
    public static int getType(String uri)
    {
        // Parses the string and delegates to the Uri overload.
        return getType(Uri.parse(uri));
    }

    /**
     * Returns true once the link has been dispatched, false when no case handles its type.
     */
    public static boolean handle(Uri uri, Context context)
    {
        switch (getType(uri))
        {
            case TYPE_POPUP:
                String[] specific = uri.getSchemeSpecificPart().substring(2).split("/");

                PopupEvent popupEvent = new PopupEvent();
                popupEvent.mPopup = specific[0];

                if (specific.length > 1 && specific[1] != null)
                {
                    popupEvent.mAction = specific[1];
                }

                EventBus.getDefault().post(popupEvent);
                break;
            case TYPE_JUMP: {
                String link = uri.toString();
                String toJumpTo;

                if(uri.getScheme() != null){
                    toJumpTo = uri.toString().substring(link.indexOf("/") + 1, link.length());

                }else{
                    toJumpTo = link;
                }

                JumpEvent jumpEvent = new JumpEvent();
                jumpEvent.mPath = toJumpTo;

                EventBus.getDefault().post(jumpEvent);
                break;
            }
            case TYPE_MEDIA:
                String[] mediaUri = uri.getSchemeSpecificPart().substring(2).split("/");
                MediaEvent mediaEvent = new MediaEvent();
                mediaEvent.mMediaId = mediaUri[0];

                if (mediaUri.length > 1 && mediaUri[1] != null)
                {
                    mediaEvent.mAction = mediaUri[1];
                }

                EventBus.getDefault().post(mediaEvent);
                break;
            case TYPE_MAILTO:
                if(uri.getSchemeSpecificPart().startsWith("//")) {
                    uri = Uri.parse(uri.getScheme() + ":" + uri.toString().substring(9));
                }

                Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                emailIntent.setData(uri);

                Intent mailer = Intent.createChooser(emailIntent, "Send mail...");
                // NEW_TASK is needed when context is not an Activity.
                mailer.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                context.startActivity(mailer);

                break;
            case TYPE_INTERNAL:
                InternalLinkEvent internalLinkEvent = new InternalLinkEvent();
                internalLinkEvent.mDestination = uri.getSchemeSpecificPart().substring(2);

                EventBus.getDefault().post(internalLinkEvent);
                break;
            case TYPE_TRIGGER:
                TriggerEvent triggerEvent = new TriggerEvent();
                triggerEvent.mTriggerId = uri.getSchemeSpecificPart().substring(2);

                EventBus.getDefault().post(triggerEvent);
                break;
            case TYPE_YOUTUBE:
                //open the link that follows the youtube scheme
                final String youtube = uri.toString().substring(8);

                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(youtube));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                break;
            case TYPE_TEL:
                final Intent telefoneIntent = new Intent(Intent.ACTION_VIEW, uri);
                telefoneIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(telefoneIntent);
                break;
            case TYPE_SMS:
                Intent messagingIntent = new Intent(Intent.ACTION_SENDTO, uri);
                messagingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                String query = uri.getQuery();

                if(query != null)
                {
                    // Takes the body parameter up to the next "&": query "body=hi&x=1" gives "hi".
                    Pattern pattern = Pattern.compile("body=([^&]+)(?:&|$)");
                    Matcher matcher = pattern.matcher(query);

                    if (matcher.find())
                        messagingIntent.putExtra("sms_body", matcher.group(1));
                }

                context.startActivity(messagingIntent);
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * identifies based on the given uri which link type who has
     */
    @LinkType
    public static int getType(Uri uri)
    {
        String scheme = uri.getScheme();
        // The leading-slash test comes first, so a string beginning with "/" is a jump whatever
        // else it holds. A null scheme matches none of the equalsIgnoreCase checks.
        if (SCHEME_JUMP.equalsIgnoreCase(scheme) || uri.toString().startsWith("/"))
            return TYPE_JUMP;
        else if (SCHEME_POPUP.equalsIgnoreCase(scheme))
            return TYPE_POPUP;
        else if (SCHEME_MEDIA.equalsIgnoreCase(scheme))
            return TYPE_MEDIA;
        else if (SCHEME_INTERNAL.equalsIgnoreCase(scheme))
            return TYPE_INTERNAL;
        else if (SCHEME_MAILTO.equalsIgnoreCase(scheme))
            return TYPE_MAILTO;
        else if (SCHEME_HTTP.equalsIgnoreCase(scheme))
            return TYPE_HTTP;
        else if (SCHEME_HTTPS.equalsIgnoreCase(scheme))
            return TYPE_HTTPS;
        else if (SCHEME_TRIGGER.equalsIgnoreCase(scheme))
            return TYPE_TRIGGER;
        else if (SCHEME_YOUTUBE.equalsIgnoreCase(scheme))
            return TYPE_YOUTUBE;
        else if (SCHEME_TEL.equalsIgnoreCase(scheme))
            return TYPE_TEL;
        else if (SCHEME_SMS.equalsIgnoreCase(scheme))
            return TYPE_SMS;
        else if (SCHEME_SHARE.equalsIgnoreCase(scheme))
            return TYPE_SHARE;
        // Also reached for schemeless links that do not begin with "/".
        return TYPE_UNKNOWN;
    }
}
