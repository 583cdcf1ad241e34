/*
 * Edits a single User that is passed in as a Serializable argument: its name, birthday, gender and
 * profile picture. The birthday and the picture path are written into that user by their callbacks
 * as soon as they are chosen. Name and gender are copied from the views only when the save menu
 * item is tapped, after which the user goes to DatabaseListener.onUserUpdated. While the user has
 * no picture path, the image shown is a bundled boy or girl placeholder that follows the gender
 * switch. The host must be an AppCompatActivity that implements AppNavigationListener and
 * DatabaseListener.
 */
package co.altaro.teddytheguardian_new.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import co.altaro.teddytheguardian_new.R;
import co.altaro.teddytheguardian_new.custom_views.MyDatePicker;
import co.altaro.teddytheguardian_new.custom_views.MyEditText;
import co.altaro.teddytheguardian_new.listener.AppNavigationListener;
import co.altaro.teddytheguardian_new.listener.DatabaseListener;
import co.altaro.teddytheguardian_new.model.Gender;
import co.altaro.teddytheguardian_new.model.User;
import co.altaro.teddytheguardian_new.utils.DateUtils;
import co.altaro.teddytheguardian_new.utils.ViewUtils;

import com.rey.material.widget.Switch;
import com.vansuita.pickimage.bean.PickResult;
import com.vansuita.pickimage.bundle.PickSetup;
import com.vansuita.pickimage.dialog.PickImageDialog;
import com.vansuita.pickimage.enums.EPickType;
import com.vansuita.pickimage.listeners.IPickResult;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * Implements MyDatePicker.OnDateSelectedListener so that the chosen birthday arrives through
 * onDateSelected.
 */
public class ProfileFragment extends Fragment implements MyDatePicker.OnDateSelectedListener {

    /**
     * Bundle key under which getInstance stores the user and onActivityCreated reads it back.
     */
    private static final String USER = "USER";
    private MyEditText name;
    private EditText birthday;
    private Switch genderSwitch;
    private CircleImageView profilePicture;
    private Toolbar toolbar;


    /**
     * Placeholder bitmaps decoded in onActivityCreated; a checked switch pairs with boy and an
     * unchecked one with girl.
     */
    Bitmap boy, girl;
    User user;

    AppNavigationListener listener = null;
    DatabaseListener databaseListener = null;

    /**
     * Without a user, the fragment starts from the default returned by User.def().
     */
    public static ProfileFragment getInstance() {
        return getInstance(User.def());
    }

    public static ProfileFragment getInstance(User u) {
        // A null user falls back to the same default.
        if (u == null) u = User.def();
        Bundle bundle = new Bundle();
        bundle.putSerializable(USER, u);
        ProfileFragment p = new ProfileFragment();
        p.setArguments(bundle);
        return p;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that onCreateOptionsMenu and onOptionsItemSelected, which provide the save
        // action, are called for this fragment.
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_profile, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        toolbar = (Toolbar) view.findViewById(R.id.tool_bar);

        // The cast requires an AppCompatActivity host. Setting the toolbar as its action bar is
        // what makes getSupportActionBar usable on the next lines.
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        activity.setSupportActionBar(toolbar);

        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        activity.getSupportActionBar().setDisplayShowHomeEnabled(true);
        activity.getSupportActionBar().setDisplayShowTitleEnabled(false);


        View photoHeader = view.findViewById(R.id.photo_header);
        // setTranslationZ exists only from API 21, so older devices keep the header without the
        // extra elevation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            photoHeader.setTranslationZ(6);
            photoHeader.invalidate();
        }


        name = (MyEditText) view.findViewById(R.id.name);
        birthday = (EditText) view.findViewById(R.id.birthday);
        // Not focusable, so a tap never opens the keyboard; the click listener set in
        // onActivityCreated opens the date picker instead. Long-click is off, so no text-selection
        // menu appears.
        birthday.setFocusable(false);
        birthday.setLongClickable(false);
        birthday.setClickable(true);
        genderSwitch = (Switch) view.findViewById(R.id.gender);
        profilePicture = (CircleImageView) view.findViewById(R.id.profile_picture);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        user = (User) getArguments().getSerializable(USER);

        boy = BitmapFactory.decodeResource(getActivity().getResources(),
                R.drawable.boy);

        girl = BitmapFactory.decodeResource(getActivity().getResources(),
                R.drawable.girl);

        name.setText(user.getName());
        birthday.setText(DateUtils.getDate(getActivity(), user.getBirthday()));
        // The switch is checked for MALE and unchecked otherwise. Saving maps it back the same
        // way, so any other gender value becomes FEMALE once saved.
        genderSwitch.setChecked(user.getGender() == Gender.MALE);
        profilePicture.setImageBitmap(user.getProfilePicture(getActivity(), true));


        birthday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDatePicker(user);
            }
        });

        genderSwitch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(Switch view, boolean checked) {
                // A chosen picture is never replaced here; only a user with an empty picture path
                // sees the image change with the gender.
                if (user.getPicture().equals(""))
                    if (checked)
                        ViewUtils.ImageViewAnimatedChange(getActivity(), profilePicture, boy);
                    else ViewUtils.ImageViewAnimatedChange(getActivity(), profilePicture, girl);
            }
        });

        profilePicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                PickImageDialog.build(getImagePicker(), new IPickResult() {
                    @Override
                    public void onPickResult(PickResult r) {
                        // On success the bitmap is shown and only its path is stored on the user,
                        // which is persisted later by the save item. Errors are only logged.
                        if (r.getError() == null) {
                            profilePicture.setImageBitmap(r.getBitmap());
                            user.setPicture(r.getPath());
                        } else {
                            Log.d("devlog", r.getError().getMessage());
                        }
                    }
                }).show(getActivity().getSupportFragmentManager());
            }
        });


        profilePicture.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {


                // The removal prompt appears only when a picture is set. Returning true after
                // showing it consumes the long press; returning false otherwise leaves the long
                // press unconsumed.
                if (!user.getPicture().equals("")) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(R.string.remove_image);
                    builder.setIcon(android.R.drawable.ic_dialog_alert);
                    builder.setMessage(R.string.remove_image_msg);
                    builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            user.setPicture("");
                            // The placeholder follows the switch, as it does while no picture is set.
                            if (!genderSwitch.isChecked()) {
                                ViewUtils.ImageViewAnimatedChange(getActivity(), profilePicture, girl);
                            } else {
                                ViewUtils.ImageViewAnimatedChange(getActivity(), profilePicture, boy);
                            }

                            dialog.dismiss();
                        }

                    });

                    builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    builder.show();
                    return true;

                }
                return false;

            }
        });


    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.profile_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Stays true for a successful save and becomes false when the name is empty; for any other
        // item it takes what the superclass returns.
        boolean retValue = true;

        switch (item.getItemId()) {
            case R.id.menu_save:

                // Whitespace is trimmed before the check, so a name of only spaces counts as empty
                // and "  Teddy  " is saved as "Teddy".
                String _name = name.getText().toString().trim();

                if (!_name.equals("")) {
                    user.setName(_name);
                    // Name and gender are copied only here. Birthday and picture were already
                    // written to the user by their own callbacks, so onUserUpdated receives all
                    // four.
                    user.setGender(genderSwitch.isChecked() ? Gender.MALE : Gender.FEMALE);
                    databaseListener.onUserUpdated(user);
                } else {

                    // The error shows on the field, and nothing is sent to the database listener.
                    name.setError(getActivity().getResources().getString(R.string.username_error));
                    retValue = false;


                }

                break;
            default:
                // Other items, including the home-as-up arrow enabled in onViewCreated, fall
                // through to the default handling.
                retValue = super.onOptionsItemSelected(item);
        }


        return retValue;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Both casts throw ClassCastException unless the host implements AppNavigationListener and
        // DatabaseListener.
        this.listener = (AppNavigationListener) activity;
        this.databaseListener = (DatabaseListener) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Both are cleared so that the fragment holds no reference to a detached activity.
        this.listener = null;
        this.databaseListener = null;
    }

    private void openDatePicker(User u) {
        // Opens the picker at the user's stored birthday, shown as a child fragment of this one.
        MyDatePicker.getInstance(u.getBirthday()).show(getChildFragmentManager(), "");
    }

    /**
     * Builds the picker's look and choices: a titled, non-system dialog offering gallery and
     * camera side by side, with bottom-aligned icons, a cancel button and a 0.3 dim behind it. A
     * max size of 300 and flip off are passed as they are.
     */
    private PickSetup getImagePicker() {

        PickSetup setup = new PickSetup();
        setup.setTitle(getActivity().getResources().getString(R.string.choose));
        setup.setTitleColor(getActivity().getResources().getColor(android.R.color.black));
        setup.setBackgroundColor(getActivity().getResources().getColor(R.color.colorPrimary));
        setup.setProgressText("Progress..");
        setup.setProgressTextColor(getActivity().getResources().getColor(android.R.color.black));
        setup.setCancelText(getActivity().getResources().getString(R.string.cancel));
        setup.setCancelTextColor(getActivity().getResources().getColor(android.R.color.black));
        setup.setDimAmount(0.3f);
        setup.setFlip(false);
        setup.setMaxSize(300);
        setup.setPickTypes(EPickType.GALLERY, EPickType.CAMERA);
        setup.setCameraButtonText(getActivity().getResources().getString(R.string.camera));
        setup.setGalleryButtonText(getActivity().getResources().getString(R.string.gallery));
        setup.setIconGravityInt(Gravity.BOTTOM);
        setup.setButtonOrientationInt(LinearLayout.HORIZONTAL);
        setup.setSystemDialog(false);
        setup.setGalleryIcon(R.mipmap.gallery_colored);
        setup.setCameraIcon(R.mipmap.camera_colored);

        return setup;
    }

    @Override
    public void onDateSelected(String s) {
        user.setBirthday(s);
        birthday.setText(DateUtils.getDate(getActivity(), s));
    }
}
