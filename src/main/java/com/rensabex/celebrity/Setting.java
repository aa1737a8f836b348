/*
 * Lets the signed-in user edit their profile: it reads the user record from a local database,
 * fills a form with it, and saves the edits to a server. onViewCreated reads the user code and
 * calls update, which fills the views after a short delay and wires every listener. The photo
 * view's tag is the state shared by the photo handlers and the save handler. It decides whether
 * the displayed bitmap must be uploaded through uploadToServer before the profile parameters are
 * sent. Camera and gallery results come back through onActivityResult and replace the bitmap. The
 * server's reply code then picks a message, MainActivity, or the User fragment.
 */
package com.rensabex.celebrity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.makeramen.roundedimageview.RoundedDrawable;
import com.wang.avi.AVLoadingIndicatorView;

import java.io.ByteArrayOutputStream;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class Setting extends Fragment
{
    /**
     * Root view, kept so that listeners created inside update can still look up sibling widgets by
     * id after onViewCreated has returned.
     */
    private View view;
    /**
     * Its tag holds the photo state. "0" means the displayed bitmap, or the lack of one, must go
     * through uploadToServer on save. Any other value is a stored photo name that is sent as it
     * is.
     */
    private ImageView imageView;
    /**
     * Read from shared preferences; null when the key is absent. It is used for the database
     * lookup and the save request, and it is compared with the stored username to tell whether a
     * name was ever chosen.
     */
    private String userCode;
    /**
     * Visible only while a photo is shown. Every path that sets or clears the image also toggles
     * this button.
     */
    private Button deleteImage;
    /**
     * Shown when loading fails; tapping it runs update again.
     */
    private Button retry;
    private AVLoadingIndicatorView progressBar;
    /**
     * Guards update so that extra taps on retry while a load is pending do not queue a second
     * pass. The posted runnable clears it on every path.
     */
    private boolean loading = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflated without attaching, because the fragment manager attaches the returned root
        // itself.
        return inflater.inflate(R.layout.setting, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        this.view = view;
        try
        {
            // The user code must be read before update runs, since both the database lookup and
            // the save request use it.
            userCode = getContext().getSharedPreferences("tocoopcelebrity", Context.MODE_PRIVATE).getString("uc", null);
            progressBar = view.findViewById(R.id.pb);
            retry = view.findViewById(R.id.re);
            retry.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View view) { update(); }
            });
            // First load of the form. Later loads happen only through the retry button.
            update();
        }
        catch (Exception e)
        {
            // Any failure during setup ends here with a centred error toast, and no load is
            // started.
            Toast toast = Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT);
            toast.getView().setBackgroundResource(R.drawable.toast);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);
        // Cancelled pickers return a different result code and are ignored, so the current photo
        // stays. Request codes 1 and 2 match the ones passed by uploadFromCaptureIntent and
        // uploadFromGalleryIntent.
        if (resultCode == Activity.RESULT_OK)
        {
            if (requestCode == 1) { uploadFromCapture(intent); }
            else if (requestCode == 2) { uploadFromGallery(intent); }
        }
    }

    private void update()
    {
        // A call made while a pass is still pending returns at once.
        if (!loading)
        {
            loading = true;
            // The spinner stays on and retry stays hidden until the posted runnable resets both.
            progressBar.setVisibility(View.VISIBLE);
            retry.setVisibility(View.GONE);
            // The runnable is posted to the calling thread's looper (the main thread here) with a
            // 100 ms delay. This lets the spinner draw before the database read and view setup run
            // on that same thread.
            new Handler().postDelayed(new Runnable()
            {
                public void run()
                {
                    try
                    {
                        // A null result, or one without "uc", counts as no user and drops to the
                        // retry branch.
                        JSONObject object = new DBHelper(getContext()).getUser(userCode);
                        if (object != null && object.has("uc"))
                        {
                            Typeface typeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/Tidesans-500Dudette.TTF");
                            imageView = view.findViewById(R.id.ph);
                            // The photo starts marked as needing upload. Only a stored name
                            // containing "avatar" is kept as the tag. Example: ph "avatar3.png"
                            // gives the tag "avatar3.png", while ph "55.jpg" gives "0". A
                            // previously uploaded photo is therefore re-sent on the next save as
                            // the displayed bitmap, under a new name.
                            imageView.setTag("0");
                            if (object.getString("ph").contains("avatar")) { imageView.setTag(object.getString("ph")); }
                            Util.viewUserPhoto(getContext(), object.getString("uc"), object.getString("ph"), imageView);
                            imageView.setOnClickListener(new View.OnClickListener()
                            {
                                public void onClick(View view) { selectImage(); }
                            });
                            deleteImage = view.findViewById(R.id.de_im);
                            // The delete button is made visible only when the record has a photo;
                            // otherwise its visibility is left as the layout sets it.
                            if (!Util.isNull(object.getString("ph"))) { deleteImage.setVisibility(View.VISIBLE); }
                            deleteImage.setOnClickListener(new View.OnClickListener()
                            {
                                public void onClick(View view)
                                {
                                    try
                                    {
                                        // Asks for confirmation. On yes, the image and tag are
                                        // cleared, so the next save uploads nothing and sends an
                                        // empty photo value.
                                        new AlertDialog.Builder(getContext())
                                                .setMessage(getResources().getString(R.string.deleteMessage))
                                                .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener()
                                                {
                                                    public void onClick(DialogInterface dialog, int which)
                                                    {
                                                        imageView.setImageBitmap(null);
                                                        imageView.setTag("0");
                                                        deleteImage.setVisibility(View.GONE);
                                                        dialog.dismiss();
                                                    }
                                                })
                                                .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
                                                {
                                                    public void onClick(DialogInterface dialog, int id) { dialog.cancel(); }
                                                })
                                                .show();
                                    }
                                    catch (Exception e)
                                    {
                                        Toast toast = Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT);
                                        toast.getView().setBackgroundResource(R.drawable.toast);
                                        toast.setGravity(Gravity.CENTER, 0, 0);
                                        toast.show();
                                    }
                                }
                            });
                            // The camera and gallery buttons start the same pickers as the
                            // selectImage menu, without showing the menu.
                            view.findViewById(R.id.up_im_ca).setOnClickListener(new View.OnClickListener()
                            {
                                public void onClick(View view) { uploadFromCaptureIntent(); }
                            });
                            view.findViewById(R.id.up_im_ga).setOnClickListener(new View.OnClickListener()
                            {
                                public void onClick(View view) { uploadFromGalleryIntent(); }
                            });
                            TextView textView = view.findViewById(R.id.im_av);
                            textView.setTypeface(typeface);
                            textView.setOnClickListener(new View.OnClickListener()
                            {
                                public void onClick(View view)
                                {
                                    try
                                    {
                                        // Shown through the activity's fragment manager under a
                                        // fixed tag. A failure to show it only produces the error
                                        // toast.
                                        AvatarDialogFragment avatarDialogFragment = new AvatarDialogFragment();
                                        avatarDialogFragment.show(getActivity().getSupportFragmentManager(), "AvatarDialogFragment");
                                    }
                                    catch (Exception e)
                                    {
                                        Toast t = Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT);
                                        t.getView().setBackgroundResource(R.drawable.toast);
                                        t.setGravity(Gravity.CENTER, 0, 0);
                                        t.show();
                                    }
                                }
                            });
                            TextView textViewUnat = view.findViewById(R.id.unatt);
                            textViewUnat.setTypeface(typeface);
                            TextView userName = view.findViewById(R.id.unat);
                            // When the username still equals the user code, the label and the
                            // field are left empty. The user must then type a name before the
                            // save's length check can pass.
                            if (!object.getString("un").equals(userCode)) { userName.setText("@" + object.getString("un")); }
                            TextView textViewUn = view.findViewById(R.id.unt);
                            textViewUn.setTypeface(typeface);
                            EditText editTextUn = view.findViewById(R.id.un);
                            if (!object.getString("un").equals(userCode)) { editTextUn.setText(object.getString("un")); }
                            // Mirrors the trimmed field into the "@" label on every edit. Example:
                            // typing " sam " shows "@sam".
                            editTextUn.addTextChangedListener(new TextWatcher()
                            {
                                public void afterTextChanged(Editable editable)
                                {
                                    String userNameValue = "@" + ((EditText) view.findViewById(R.id.un)).getText().toString().trim();
                                    ((TextView) view.findViewById(R.id.unat)).setText(userNameValue);
                                }

                                public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) { }

                                public void onTextChanged(CharSequence charSequence, int start, int before, int count) { }
                            });
                            TextView textViewFnat = view.findViewById(R.id.fnat);
                            textViewFnat.setTypeface(typeface);
                            EditText editTextFna = view.findViewById(R.id.fna);
                            editTextFna.setText(object.getString("fna"));
                            TextView textViewLnat = view.findViewById(R.id.lnat);
                            textViewLnat.setTypeface(typeface);
                            EditText editTextLna = view.findViewById(R.id.lna);
                            editTextLna.setText(object.getString("lna"));
                            TextView textViewBit = view.findViewById(R.id.bit);
                            textViewBit.setTypeface(typeface);
                            TextView textViewBi = view.findViewById(R.id.bi);
                            textViewBi.setText(object.getString("bi"));
                            // Tapping the birthday opens the date picker. Save reads whatever text
                            // this view holds at that moment.
                            textViewBi.setOnClickListener(new View.OnClickListener()
                            {
                                public void onClick(View view)
                                {
                                    try
                                    {
                                        DatePickerDialogFragment datePickerDialogFragment = new DatePickerDialogFragment();
                                        datePickerDialogFragment.show(getActivity().getSupportFragmentManager(), "DatePickerDialogFragment");
                                    }
                                    catch (Exception e)
                                    {
                                        Toast t = Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT);
                                        t.getView().setBackgroundResource(R.drawable.toast);
                                        t.setGravity(Gravity.CENTER, 0, 0);
                                        t.show();
                                    }
                                }
                            });
                            RadioGroup radioGroup = view.findViewById(R.id.lo);
                            // Only a stored "1" selects private. Any other value, including an
                            // empty one, selects public.
                            radioGroup.check(object.getString("lo").equals("1") ? R.id.lo_pr : R.id.lo_pu);
                            Button button = view.findViewById(R.id.bu);
                            button.setTypeface(typeface, Typeface.BOLD);
                            button.setOnClickListener(new View.OnClickListener()
                            {
                                public void onClick(View v)
                                {
                                    Button button = view.findViewById(R.id.bu);
                                    // The button is disabled while a tap is handled so that a
                                    // second tap cannot start another save. Every early return
                                    // re-enables it, and the last line re-enables it after the
                                    // switch or the catch.
                                    button.setEnabled(false);
                                    try
                                    {
                                        // The checks run in this order and stop at the first
                                        // failure, each with its own toast.
                                        if (!Network.isOnline(getContext()))
                                        {
                                            Toast toast = Toast.makeText(getContext(), R.string.errorNetwork, Toast.LENGTH_SHORT);
                                            toast.getView().setBackgroundResource(R.drawable.toast);
                                            toast.setGravity(Gravity.CENTER, 0, 0);
                                            toast.show();
                                            button.setEnabled(true);
                                            return;
                                        }
                                        String userNameValue = ((EditText) view.findViewById(R.id.un)).getText().toString().trim();
                                        // After trimming, the value needs at least two characters:
                                        // "a " fails and "ab" passes. The first and last names
                                        // below follow the same rule.
                                        if (Util.isNull(userNameValue) || userNameValue.length() < 2)
                                        {
                                            Toast toast = Toast.makeText(getContext(), R.string.errorUserName, Toast.LENGTH_SHORT);
                                            toast.getView().setBackgroundResource(R.drawable.toast);
                                            toast.setGravity(Gravity.CENTER, 0, 0);
                                            toast.show();
                                            button.setEnabled(true);
                                            return;
                                        }
                                        String firstNameValue = ((EditText) view.findViewById(R.id.fna)).getText().toString().trim();
                                        if (Util.isNull(firstNameValue) || firstNameValue.length() < 2)
                                        {
                                            Toast toast = Toast.makeText(getContext(), R.string.errorFirstName, Toast.LENGTH_SHORT);
                                            toast.getView().setBackgroundResource(R.drawable.toast);
                                            toast.setGravity(Gravity.CENTER, 0, 0);
                                            toast.show();
                                            button.setEnabled(true);
                                            return;
                                        }
                                        String lastNameValue = ((EditText) view.findViewById(R.id.lna)).getText().toString().trim();
                                        if (Util.isNull(lastNameValue) || lastNameValue.length() < 2)
                                        {
                                            Toast toast = Toast.makeText(getContext(), R.string.errorLastName, Toast.LENGTH_SHORT);
                                            toast.getView().setBackgroundResource(R.drawable.toast);
                                            toast.setGravity(Gravity.CENTER, 0, 0);
                                            toast.show();
                                            button.setEnabled(true);
                                            return;
                                        }
                                        String birthdayValue = ((TextView) view.findViewById(R.id.bi)).getText().toString().trim();
                                        // The birthday only has to pass the Util.isNull check; it
                                        // has no length rule.
                                        if (Util.isNull(birthdayValue))
                                        {
                                            Toast toast = Toast.makeText(getContext(), R.string.errorBirthday, Toast.LENGTH_SHORT);
                                            toast.getView().setBackgroundResource(R.drawable.toast);
                                            toast.setGravity(Gravity.CENTER, 0, 0);
                                            toast.show();
                                            button.setEnabled(true);
                                            return;
                                        }
                                        // Reads the checked button's label and compares it with
                                        // the lock_private string, giving "1" for private and "0"
                                        // for anything else. This reverses the mapping used when
                                        // loading.
                                        RadioButton radioButton = view.findViewById(((RadioGroup) view.findViewById(R.id.lo)).getCheckedRadioButtonId());
                                        String toggleValue = radioButton.getText().toString().trim();
                                        String lockOnValue = toggleValue.equals(getResources().getString(R.string.lock_private)) ? "1" : "0";
                                        String photoValue;
                                        // A kept avatar name is sent without an upload. A tag of
                                        // "0" triggers the upload, which returns a new file name,
                                        // "0" for no image, or "-1" on failure.
                                        if (!imageView.getTag().equals("0")) { photoValue = imageView.getTag().toString(); }
                                        else
                                        {
                                            photoValue = uploadToServer();
                                            if (photoValue.equals("-1"))
                                            {
                                                Toast t = Toast.makeText(getContext(), R.string.errorUpload, Toast.LENGTH_SHORT);
                                                t.getView().setBackgroundResource(R.drawable.toast);
                                                t.setGravity(Gravity.CENTER, 0, 0);
                                                t.show();
                                                button.setEnabled(true);
                                                return;
                                            }
                                        }
                                        // Each pair is put at index length(), which is always the
                                        // end, so the order of these lines is the order sent. The
                                        // first pair carries the fixed value "4" under "on".
                                        JSONArray jsonArray = new JSONArray();
                                        jsonArray.put(jsonArray.length(), Network.addParameter("on", "4"));
                                        jsonArray.put(jsonArray.length(), Network.addParameter("uc", userCode));
                                        jsonArray.put(jsonArray.length(), Network.addParameter("un", userNameValue));
                                        jsonArray.put(jsonArray.length(), Network.addParameter("fna", firstNameValue));
                                        jsonArray.put(jsonArray.length(), Network.addParameter("lna", lastNameValue));
                                        jsonArray.put(jsonArray.length(), Network.addParameter("bi", birthdayValue));
                                        // The "0" meaning no image is sent as an empty string,
                                        // matching an empty stored photo when the form is loaded.
                                        jsonArray.put(jsonArray.length(), Network.addParameter("ph", photoValue.equals("0") ? "" : photoValue));
                                        jsonArray.put(jsonArray.length(), Network.addParameter("lo", lockOnValue));
                                        // The reply is trimmed so that surrounding whitespace
                                        // cannot break the exact string match in the switch.
                                        String response = Network.get(getContext(), "http://203.0.113.10/android08/user.jsp", jsonArray).trim();
                                        // Any reply other than the listed codes means the profile was saved
                                        switch (response)
                                        {
                                            // An empty reply or "0" changes the save button's
                                            // label to retry and leaves the user on the form.
                                            case "":
                                            case "0":
                                                button.setText(getResources().getString(R.string.retry));
                                                break;
                                            case "2":
                                                // "2" starts MainActivity on top of the current
                                                // activity.
                                                Intent i = new Intent(getContext(), MainActivity.class);
                                                startActivity(i);
                                                break;
                                            case "3":
                                                // "3" shows the same message as a failed username
                                                // length check.
                                                Toast t = Toast.makeText(getContext(), R.string.errorUserName, Toast.LENGTH_SHORT);
                                                t.getView().setBackgroundResource(R.drawable.toast);
                                                t.setGravity(Gravity.CENTER, 0, 0);
                                                t.show();
                                                break;
                                            case "4":
                                                // t was declared in case "3". Its scope is the whole
                                                // switch block, so this case assigns it without
                                                // declaring it again.
                                                t = Toast.makeText(getContext(), R.string.errorUniqueUserName, Toast.LENGTH_SHORT);
                                                t.getView().setBackgroundResource(R.drawable.toast);
                                                t.setGravity(Gravity.CENTER, 0, 0);
                                                t.show();
                                                break;
                                            default:
                                                // Any other reply swaps the container fl for a User
                                                // fragment with "pf" set to "1". The transaction
                                                // goes on the back stack, so Back returns to this
                                                // form.
                                                Bundle bundle = new Bundle();
                                                bundle.putString("pf", "1");
                                                Fragment f = new User();
                                                f.setArguments(bundle);
                                                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.fl, f).addToBackStack(null).commit();
                                        }
                                    }
                                    catch (Exception e) { button.setText(getResources().getString(R.string.retry)); }
                                    // Reached after every switch branch and after the catch. Only
                                    // the early returns skip it, and they re-enable the button
                                    // themselves.
                                    button.setEnabled(true);
                                }
                            });
                            // The content area is revealed only after every view has been filled
                            // and wired.
                            view.findViewById(R.id.rl).setVisibility(View.VISIBLE);
                        }
                        else { retry.setText(R.string.retry); retry.setVisibility(View.VISIBLE); }
                    }
                    catch (Exception e) { retry.setText(R.string.retry); retry.setVisibility(View.VISIBLE); }
                    // Runs after success, a missing user, or an exception, so the spinner and the
                    // guard are always reset and retry can load again.
                    progressBar.setVisibility(View.GONE);
                    loading = false;
                }
            }, 100);
        }
    }

    private void uploadFromCaptureIntent()
    {
        // With no output location set, the camera app returns a small bitmap in the "data" extra,
        // which uploadFromCapture reads. If no activity can handle the intent, the exception lands
        // in the catch.
        try { startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), 1); }
        catch (Exception e)
        {
            Toast t = Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT);
            t.getView().setBackgroundResource(R.drawable.toast);
            t.setGravity(Gravity.CENTER, 0, 0);
            t.show();
        }
    }

    private void uploadFromGalleryIntent()
    {
        try
        {
            // Picks from the shared image collection. setType narrows the picker to images.
            Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            i.setType("image/*");
            startActivityForResult(i, 2);
        }
        catch (Exception e)
        {
            Toast t = Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT);
            t.getView().setBackgroundResource(R.drawable.toast);
            t.setGravity(Gravity.CENTER, 0, 0);
            t.show();
        }
    }

    private void uploadFromCapture(Intent data)
    {
        // A null result intent is ignored without a message.
        if (data != null)
        {
            try
            {
                // Missing extras throw here and end in the error toast. A missing bitmap returns
                // quietly.
                Bitmap bitmap = (Bitmap) data.getExtras().get("data");
                if (bitmap == null) { return; }
                imageView.setImageBitmap(bitmap);
                // Setting the tag to "0" marks the new image for upload on save, replacing any
                // avatar name kept before.
                imageView.setTag("0");
                deleteImage.setVisibility(View.VISIBLE);
            }
            catch (Exception e)
            {
                Toast t = Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT);
                t.getView().setBackgroundResource(R.drawable.toast);
                t.setGravity(Gravity.CENTER, 0, 0);
                t.show();
            }
        }
    }

    private void uploadFromGallery(Intent data)
    {
        if (data != null)
        {
            try
            {
                // Decodes the chosen image at full size, on the main thread, from the content URI
                // in the result.
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContext().getContentResolver(), data.getData());
                if (bitmap == null) { return; }
                imageView.setImageBitmap(bitmap);
                imageView.setTag("0");
                deleteImage.setVisibility(View.VISIBLE);
            }
            catch (Exception e)
            {
                Toast t = Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT);
                t.getView().setBackgroundResource(R.drawable.toast);
                t.setGravity(Gravity.CENTER, 0, 0);
                t.show();
            }
        }
    }

    private void selectImage()
    {
        try
        {
            // Labels come from resources. The click handler matches them by text rather than by
            // index, so their order can change, but the four labels must stay distinct.
            final CharSequence[] items = {
                    getResources().getString(R.string.takePhoto),
                    getResources().getString(R.string.chooseFromGallery),
                    getResources().getString(R.string.delete),
                    getResources().getString(R.string.cancel)};
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(getResources().getString(R.string.editDeletePhoto));
            builder.setItems(items, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int item)
                {
                    if (items[item].equals(getResources().getString(R.string.takePhoto))) { uploadFromCaptureIntent(); }
                    else if (items[item].equals(getResources().getString(R.string.chooseFromGallery))) { uploadFromGalleryIntent(); }
                    else if (items[item].equals(getResources().getString(R.string.delete)))
                    {
                        // Clears the photo with no confirmation, with the same effect as the yes
                        // button on the delete dialog.
                        imageView.setImageBitmap(null);
                        imageView.setTag("0");
                        deleteImage.setVisibility(View.GONE);
                    }
                    else if (items[item].equals(getResources().getString(R.string.cancel))) { dialog.dismiss(); }
                }
            });
            builder.show();
        }
        catch (Exception e)
        {
            Toast t = Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT);
            t.getView().setBackgroundResource(R.drawable.toast);
            t.setGravity(Gravity.CENTER, 0, 0);
            t.show();
        }
    }

    /**
     * Returns one of three strings: "0" when there is no image to send, "-1" on any failure, or
     * the uploaded file name on success.
     */
    private String uploadToServer()
    {
        try
        {
            if (imageView.getDrawable() == null) { return "0"; }
            // The cast relies on the view wrapping its bitmaps in a RoundedDrawable. Any other
            // drawable type throws here, and the catch returns "-1".
            Bitmap bitmap = ((RoundedDrawable) imageView.getDrawable()).getSourceBitmap();
            if (bitmap == null) { return "0"; }
            // The name comes from the millisecond clock: a reading of 1000 gives "1000.jpg". The
            // same name is sent as the "im" field and returned to the caller for the profile
            // request.
            String photoValue = System.currentTimeMillis() + ".jpg";
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Compressed to JPEG at quality 50 in memory, then Base64 encoded with NO_WRAP so the
            // form field contains no line breaks.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 50, baos);
            String encodedImage = Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);
            // The current thread's StrictMode policy is relaxed so that the synchronous call below
            // is not rejected when it runs on the main thread, as it does from the save handler.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD)
            {
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                StrictMode.setThreadPolicy(policy);
            }
            OkHttpClient client = Network.getOkHttpClient(getContext());
            RequestBody body = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("base64", encodedImage)
                    .addFormDataPart("im", photoValue)
                    .build();
            okhttp3.Request request = new Request.Builder().url("http://203.0.113.10/android08/upoload.php").post(body).build();
            // execute blocks until the server replies or the client fails, and a failure throws
            // into the catch.
            Response response = client.newCall(request).execute();
            // Any 2xx status counts as success; the response body is never read.
            int uploadResult = response.isSuccessful() ? 0 : 1;
            // The response is closed before returning so its connection is released.
            response.close();
            switch (uploadResult)
            {
                case 0: return photoValue;
                default: return "-1";
            }
        }
        catch (Exception e) { return "-1"; }
    }
}
