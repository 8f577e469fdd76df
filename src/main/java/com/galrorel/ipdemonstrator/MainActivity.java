/*
 * Runs an interactive image-processing demonstrator. An image sits in a zoomable view and is
 * wrapped in ImageMat objects. The drawer menu is built by reflection from the annotated algorithm
 * classes, and picking one enters edit mode. In edit mode the config fragment's option changes run
 * the algorithm in the background from oldMat into currentMat. Confirming pushes the result onto
 * imageStack, which undo, redo, reset and stack files (saved, loaded or bundled as assets) move
 * through. Shared state is currentMat, oldMat, originalMat, imageStack, currentStackIndex, editing
 * and currentFilter. layoutChangeTo switches between the two states and uses the menu items
 * created in onCreateOptionsMenu.
 */
package com.galrorel.ipdemonstrator;

import android.animation.LayoutTransition;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.esafirm.imagepicker.features.ImagePicker;
import com.esafirm.imagepicker.features.ReturnMode;
import com.esafirm.imagepicker.model.Image;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.github.chrisbanes.photoview.PhotoView;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

import org.opencv.android.OpenCVLoader;
import org.opencv.core.CvException;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;

/**
 * This is the applications main activity and controls most of the activities interaction with the user
 */
public class MainActivity extends AppCompatActivity {

    /**
     * STATE_HOME is also passed as the request code when onCreate checks storage permission, but
     * that check never requests, so the value never reaches onRequestPermissionsResult.
     */
    private static final int STATE_HOME = 1;
    private static final int STATE_EDIT_MODE = 2;

    /**
     * Simple class names that createMenu appends to CLASS_PATH and loads by reflection. Their
     * order sets the order in which category submenus and items appear, and a name that fails to
     * load or instantiate its menu item is skipped.
     */
    private static String[] ALL_CLASSES = new String[]{
            "ToGrayscale",
            "Invert",
            "Binarization",
            "Details",
            "Smoothing",
            "EdgeDetection",
            "Morphology",
            "AdaptiveBinarization",
            "ConvexHull",
            "FourierTransform",
            "FourierTransformInverse",
            "Canny",
            "Labeling",
            "LabelDetails",
            "LabelFilter",
            "LabelLearn",
            "TeachSVM",
            "PredictSVM",
            "ToBinary"};

    /**
     * Path to algorithm classes
     */
    private static String CLASS_PATH = "com.galrorel.ipdemonstrator.imgproc_operations.";

    /**
     * Directory for saved processing stacks. It is assigned only once storage permission is known
     * to be granted, in onCreate or in onRequestPermissionsResult.
     */
    private File stackPath;

    /**
     * Set true when a filter result is committed, and back to false when undo reaches the first
     * stack entry or a new image is picked.
     */
    private boolean imageChanged = false;
    /**
     * True from entering STATE_EDIT_MODE until the return to STATE_HOME. It decides whether the
     * before button shows oldMat or originalMat, and whether back or a new algorithm selection
     * first asks to apply changes.
     */
    private boolean editing = false;
    /**
     * Position in imageStack of the image shown in the home state. Entry 0 is the loaded or reset
     * base image.
     */
    private int currentStackIndex = 0;

    /**
     * Algorithm being configured in edit mode. layoutChangeTo sets it to null on every return to
     * STATE_HOME.
     */
    private Algorithm currentFilter;

    /**
     * all_items and class_cv_types are parallel lists: index i of class_cv_types holds the
     * accepted types of the algorithm behind menu item i.
     */
    private List<MenuItem> all_items;
    private List<int[]> class_cv_types;

    /**
     * Zoomable view showing the image. Its support matrix is saved and restored around bitmap
     * swaps so that zoom and pan survive.
     */
    private PhotoView mainImageView;
    private ImageMat currentMat,        // Currently displayed Image
            oldMat,             // Former / Original Image used to apply changes if not resetting
            originalMat;        // The Image loaded when Application started or after resetting

    /**
     * Undo/redo history. Each entry after the first is a copy of currentMat taken on "done",
     * carrying the applied operation's details.
     */
    private List<ImageMat> imageStack;

    private ConfigFragment configFragment;

    private TextView imageInfo;

    /**
     * Posts work to the background HandlerThread started in onCreate; refreshMenuItems and
     * showImageInfo run their checks there. Its looper is quit in onDestroy.
     */
    private Handler processingHandler;

    /**
     * Last processing task started by a config option change. It is kept so that the next change
     * can cancel it while it is still running.
     */
    private AsyncProcessingTask processingTask;

    /**
     * Toolbar items looked up in onCreateOptionsMenu. layoutChangeTo toggles their visibility and
     * enabled state and dereferences them without a null check.
     */
    private MenuItem doneItem, undoItem, redoItem, clearItem, saveStackItem;

    private ViewGroup mainLayout;
    private DrawerLayout drawer;
    private FrameLayout configFragmentFrame, loading;
    private Button dispOld;
    private FloatingActionsMenu floatingActionsMenu;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Main View Items
        configFragmentFrame = findViewById(R.id.container);
        loading = findViewById(R.id.loading);
        mainImageView = findViewById(R.id.main_imageView);
        mainImageView.setMaximumScale(20);
        // PhotoView reports the tap as fractions of the image size, so multiplying by the Mat size
        // gives pixel coordinates. For example, x = 0.25 on an 800-pixel-wide image maps to column
        // 200.
        mainImageView.setOnPhotoTapListener((view, x, y) -> {

            // Map the relative tap position to a coordinate on the image
            Point p = new Point(x * currentMat.width(), y * currentMat.height());
            // The field is copied to a local before the null check so that both uses see the same
            // algorithm. Taps in the home state, where currentFilter is null, do nothing.
            Algorithm f = currentFilter;

            if (f != null) {

                // The algorithm decides whether a tap yields an overlay to show; a null result
                // leaves the view unchanged.
                Mat disp = f.touch(currentMat, p);

                if (disp != null) {
                    // The current zoom/pan matrix is captured before the bitmap is replaced and
                    // reapplied afterwards, so the overlay appears without the view jumping.
                    Matrix m = new Matrix();
                    mainImageView.getAttacher().getSuppMatrix(m);
                    mainImageView.setImageBitmap(OpencvConversions.convertMatToBitMap(disp));
                    mainImageView.setDisplayMatrix(m);
                }
            }
        });
        mainLayout = findViewById(R.id.constraint);
        floatingActionsMenu = findViewById(R.id.multiple_actions);
        FloatingActionButton action_save = findViewById(R.id.action_save_image);
        FloatingActionButton action_new = findViewById(R.id.action_new_image);
        action_save.setOnClickListener(view -> {
            // Request code 1 makes onRequestPermissionsResult call saveImage once the user grants
            // the permission, so the save still happens after the prompt.
            if (isStoragePermissionGranted(1, true))
                saveImage();
        });
        action_new.setOnClickListener(view -> {
            // Request code 4 makes onRequestPermissionsResult open the same picker after a grant.
            // Without permission, this click only triggers the request.
            if (isStoragePermissionGranted(4, true)) {
                ImagePicker.create(MainActivity.this)
                        .returnMode(ReturnMode.ALL) // set whether pick and / or camera action should return immediate result or not.
                        .folderMode(true) // folder mode (false by default)
                        .toolbarImageTitle("Tap to select") // image selection title
                        .toolbarArrowColor(Color.WHITE) // toolbar arrow color
                        .includeVideo(false) // don't show videos in the image picker
                        .single() // single mode
                        .theme(R.style.ImagePickerTheme)
                        .showCamera(true)
                        .start(); // start image picker activity
            }
        });
        imageInfo = findViewById(R.id.imageInfo);

        // Navigation Drawer Items
        drawer = findViewById(R.id.drawer_layout);
        // Links the drawer to the toolbar's hamburger icon. syncState aligns the icon with the
        // drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                MainActivity.this, drawer, toolbar, R.string.navigation_drawer_open,
                R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        // Test for OpenCV Library
        Snackbar.make(findViewById(android.R.id.content),
                OpenCVLoader.initDebug() ? "OpenCV erfolgreich initialisiert" : "OpenCV konnte nicht geladen werden",
                Snackbar.LENGTH_LONG)
                .setAction("Action", null).show();

        // Set up the current and original ImageMats
        Bitmap bmp = ((BitmapDrawable) mainImageView.getDrawable()).getBitmap();
        currentMat = new ImageMat(bmp);
        oldMat = new ImageMat(currentMat);
        originalMat = new ImageMat(currentMat);
        imageStack = new ArrayList<>();
        imageStack.add(new ImageMat(currentMat));

        // Hold listener to show current before Image
        dispOld = findViewById(R.id.button_old);
        // The listener returns true on every event so the button keeps receiving the stream up to
        // ACTION_UP. Pressing shows the comparison image and releasing restores currentMat, with
        // the zoom matrix preserved both times.
        dispOld.setOnTouchListener((view, motionEvent) -> {

            // On Button down, show former Image / On Button up show new / applied Image
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {

                Matrix m = new Matrix();
                mainImageView.getAttacher().getSuppMatrix(m);

                // While editing display the Image before the change, otherwise the Original Image
                ImageMat disp = editing ? oldMat : originalMat;
                mainImageView.setImageBitmap(disp.getBitmap());
                mainImageView.setDisplayMatrix(m);
                dispOld.setPressed(true);

            } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {

                Matrix m = new Matrix();
                mainImageView.getAttacher().getSuppMatrix(m);
                mainImageView.setImageBitmap(currentMat.getBitmap());
                mainImageView.setDisplayMatrix(m);
                dispOld.setPressed(false);
            }
            return true;
        });

        // The button starts hidden because there is nothing to compare yet. layoutChangeTo shows
        // it in the home state only when currentStackIndex is above 0.
        dispOld.setVisibility(View.INVISIBLE);

        // Set up Thread for async Image Processing
        HandlerThread thread = new HandlerThread("HandlerThread");
        thread.start();
        processingHandler = new Handler(thread.getLooper());

        // Load Section at the Bottom of the Screen
        showImageInfo(true);

        // Add Config Options to the bottom Container planned for all Configurations
        configFragment = new ConfigFragment();
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // The config fragment is placed in the bottom container once. Later algorithms only
        // reconfigure it through setupConfigOptions.
        fragmentTransaction.replace(R.id.container, configFragment);
        fragmentTransaction.addToBackStack(null); // necessary for backstack to go back
        fragmentTransaction.commit();

        // Add all items from Application to the Drawer Menu
        createMenu();

        // Initialize all Menu Items in the correct State
        refreshMenuItems();

        // If possible set up the Path to stores / load processing stack files to and from
        if (isStoragePermissionGranted(STATE_HOME, false)) {
            File p = new File(Environment.getExternalStorageDirectory(), "ImageProc Demonstrator/ImageStacks/");
            //noinspection ResultOfMethodCallIgnored
            p.mkdirs();
            stackPath = p;
        }
    }

    /**
     * Populates the {@link NavigationView} with a {@link MenuItem} for every class listed in {@link #ALL_CLASSES}
     */
    void createMenu() {

        // Categories and items are added to the NavigationView's menu in code, so the drawer's
        // algorithm list comes entirely from ALL_CLASSES and their annotations.
        NavigationView navigationView = findViewById(R.id.nav_view);
        Menu menu = navigationView.getMenu();

        List<SubMenu> subMenus = new ArrayList<>();
        List<String> categories = new ArrayList<>();
        all_items = new ArrayList<>();
        class_cv_types = new ArrayList<>();

        // Loop through all listed Algorithms and create their menuItems from annotations
        for (String name : ALL_CLASSES) {

            try {
                // Every algorithm class must expose a public constructor taking (Context,
                // ImageMat). The menu click looks it up with exactly these parameter types.
                Class[] parameterTypes = new Class[2];
                parameterTypes[0] = Context.class;
                parameterTypes[1] = ImageMat.class;

                // Get the Algorithm Class and the Annotation on top of it
                Class<?> newClazz = Class.forName(CLASS_PATH + name);
                // A class without AlgorithmInfo yields null here. Reading its category then
                // throws, and the outer catch skips that class.
                AlgorithmInfo clInfo = newClazz.getAnnotation(AlgorithmInfo.class);

                // Check for existing Category
                int pos = -1;
                for (int i = 0; i < categories.size(); i++) {
                    if (clInfo.category().equals(categories.get(i))) {
                        pos = i;
                        break;
                    }
                }

                // Add a new category submenu if none exists yet
                if (pos == -1) {
                    subMenus.add(menu.addSubMenu(clInfo.category()));
                    categories.add(clInfo.category());
                    pos = subMenus.size() - 1;
                }

                // The item's title and icon come from the annotation. getImage resolves the icon
                // by drawable resource name, and an unknown name throws, which drops this class
                // from the menu.
                MenuItem item = subMenus.get(pos).add(clInfo.name())
                        .setIcon(getImage(this, clInfo.icon()))
                        .setOnMenuItemClickListener(item1 -> {

                            floatingActionsMenu.collapse();
                            try {
                                // A fresh algorithm instance is created on every click from the
                                // currentMat at that moment, so it always starts from the image
                                // currently shown.
                                Constructor constructor = newClazz.getConstructor(parameterTypes);
                                Algorithm instance = (Algorithm) constructor.newInstance(this, currentMat);
                                // While another algorithm is being edited, the user is first asked
                                // whether to commit its result; otherwise the new algorithm opens
                                // directly.
                                if (editing)
                                    applyChangesAlert(instance);
                                else
                                    switchToFilter(instance);
                                drawer.closeDrawer(GravityCompat.START);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Returning false leaves the click unconsumed, so other menu click
                            // handling may still see it.
                            return false;
                        });

                // Types and item are appended only after everything above succeeded, which keeps
                // the two lists index-aligned with each other.
                class_cv_types.add(clInfo.acceptedTypes());
                all_items.add(item);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns true when WRITE_EXTERNAL_STORAGE is held, or on API levels below 23, where it is
     * granted at install. Otherwise it returns false at once. With requestPermission true it also
     * starts the system prompt, and requestCode later tells onRequestPermissionsResult which
     * action to resume.
     */
    public boolean isStoragePermissionGranted(int requestCode, boolean requestPermission) {
        if (Build.VERSION.SDK_INT >= 23) {
            if (checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                System.out.println("Permission is granted");
                return true;
            } else {
                if (requestPermission) {
                    System.out.println("Permission is revoked");
                    ActivityCompat.requestPermissions(MainActivity.this, new
                            String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
                }
                return false;
            }
        } else { //permission is automatically granted on sdk<23 upon installation
            System.out.println("Permission is granted");
            return true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked because each request asks for this single permission. A
        // denial does nothing further.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            // The stack directory is set up here as well, so stack saving and loading work after a
            // permission granted during this session.
            File p = new File(Environment.getExternalStorageDirectory(), "ImageProc Demonstrator/ImageStacks/");
            //noinspection ResultOfMethodCallIgnored
            p.mkdirs();
            stackPath = p;

            // Resumes the action that triggered the request: 1 saves the image, 2 loads a stack, 3
            // saves a stack, 4 opens the image picker.
            switch (requestCode) {
                case 1:
                    saveImage();
                    break;

                case 2:
                    loadStack();
                    break;

                case 3:
                    saveStack();
                    break;

                case 4:
                    ImagePicker.create(MainActivity.this)
                            .returnMode(ReturnMode.ALL) // set whether pick and / or camera action should return immediate result or not.
                            .folderMode(true) // folder mode (false by default)
                            .toolbarImageTitle("Tap to select") // image selection title
                            .toolbarArrowColor(Color.WHITE) // toolbar arrow color
                            .includeVideo(false) // don't show videos in the image picker
                            .single() // single mode
                            .theme(R.style.ImagePickerTheme)
                            .showCamera(true)
                            .start(); // start image picker activity
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {

        // This looks up the same drawer view the field already holds.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);

        } else if (editing) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Apply changes? (" + currentFilter.getName() + ")");
            // The dialog cannot be dismissed without a choice, so the app never stays in edit mode
            // with an unanswered prompt.
            builder.setCancelable(false);
            builder.setPositiveButton("Yes", (dialog, which) -> onOptionsItemSelected(doneItem));
            builder.setNegativeButton("No", (dialog, which) -> onOptionsItemSelected(clearItem));
            builder.create().show();

        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onStart() {

        super.onStart();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.main, menu);
        doneItem = menu.findItem(R.id.action_done);
        undoItem = menu.findItem(R.id.action_undo);
        redoItem = menu.findItem(R.id.action_redo);
        clearItem = menu.findItem(R.id.action_clear);
        saveStackItem = menu.findItem(R.id.action_save_stack);
        // Edit and history items start hidden; layoutChangeTo reveals them depending on the state
        // and the stack position.
        doneItem.setVisible(false);
        undoItem.setVisible(false);
        redoItem.setVisible(false);
        clearItem.setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {

        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        switch (id) {

            case (R.id.action_load_stack):
                // Request code 2 resumes loadStack after a grant. The toast covers both a pending
                // prompt and an earlier denial.
                if (isStoragePermissionGranted(2, true))
                    loadStack();
                else
                    Toast.makeText(this, "Please grant the Storage Permissions first",
                            Toast.LENGTH_LONG).show();
                break;

            case (R.id.action_save_stack):
                if (isStoragePermissionGranted(3, true))
                    saveStack();
                else
                    Toast.makeText(this, "Please grant the Storage Permissions first",
                            Toast.LENGTH_LONG).show();
                break;

            case (R.id.action_load_example): {

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Choose an Example");

                List<String> ex = new ArrayList<>();

                try {
                    // Each asset in Examples is expected to be a ".stack" file. Its last six
                    // characters are cut off to form the display name, so "Edges.stack" becomes
                    // "Edges", and the suffix is appended again when the asset is opened.
                    String[] fileNames = getAssets().list("Examples");

                    if (fileNames != null && fileNames.length > 0) {

                        for (String str : fileNames)
                            ex.add(str.substring(0, str.length() - 6));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                final String[] names = ex.toArray(new String[0]);
                // With no example assets, no dialog is shown at all.
                if (names.length > 0) {

                    builder.setItems(names, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                // Setting the asset descriptor makes the loader read from the
                                // bundled asset instead of stackPath.
                                AsyncImageStackLoader task = new AsyncImageStackLoader("load");
                                task.setDescriptor(getAssets().openFd("Examples/" + names[which] + ".stack"));
                                task.execute(names[which]);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    builder.create().show();
                }
                break;
            }

            case (R.id.action_redo):

                // Redo only advances while a later entry exists. The stack entry is copied into a
                // new ImageMat so that edits to currentMat do not alter the history.
                if (currentStackIndex + 1 < imageStack.size()) {
                    currentMat = new ImageMat(imageStack.get(currentStackIndex + 1));
                    // oldMat must match the displayed image because the next algorithm reads its
                    // input from oldMat.
                    currentMat.copyTo(oldMat);
                    currentStackIndex++;
                    mainImageView.setImageBitmap(currentMat.getBitmap());

                    // Entries carrying details get a snackbar whose "Details" action opens a
                    // two-column table of title/description pairs. Only the base entry, or a
                    // loaded entry without details, skips this.
                    if (currentMat.getLastApplied() != null) {

                        // Create Details for applied Operation
                        TableLayout li = new TableLayout(MainActivity.this);
                        li.setLayoutParams(new TableLayout.LayoutParams(
                                TableLayout.LayoutParams.MATCH_PARENT,
                                TableLayout.LayoutParams.MATCH_PARENT));
                        li.setPadding(40, 40, 40, 0);
                        List<DetailPairList.DetailPair> pairs = currentMat.getLastApplied().getAttributes();

                        String msg = null;

                        try {
                            TableLayout.LayoutParams p = new TableLayout.LayoutParams();
                            p.setMargins(0, 0, 0, 20);
                            TableRow.LayoutParams p0 = new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT);
                            p0.setMargins(0, 0, 40, 0);

                            for (int j = 0; j < pairs.size(); j++) {

                                TextView t = new TextView(MainActivity.this);
                                t.setLayoutParams(p0);
                                t.setText((pairs.get(j).getTitle() + ":"));
                                t.setTypeface(null, Typeface.BOLD);
                                TextView d = new TextView(MainActivity.this);
                                d.setText(pairs.get(j).getDescription());

                                // The first pair's description becomes the snackbar text, followed
                                // by " applied!".
                                if (j == 0)
                                    msg = d.getText().toString();

                                TableRow tr = new TableRow(MainActivity.this);
                                tr.setLayoutParams(p);
                                tr.addView(t);
                                tr.addView(d);
                                li.addView(tr);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        final String message = msg;
                        Snackbar.make(findViewById(android.R.id.content), message + " applied!",
                                Snackbar.LENGTH_LONG).setAction("Details", view -> {

                            AlertDialog.Builder b = new AlertDialog.Builder(MainActivity.this);
                            b.setView(li)
                                    .setPositiveButton("OK", null);
                            b.create().show();
                        }).show();
                    }
                    // Returning to the home state recomputes undo/redo availability for the new
                    // index and refreshes which algorithms are enabled.
                    layoutChangeTo(STATE_HOME);
                }
                return true;

            case (R.id.action_undo):

                // This assumes currentStackIndex is above 0; layoutChangeTo enables the undo item
                // only in that case.
                currentMat = new ImageMat(imageStack.get(currentStackIndex - 1));
                currentMat.copyTo(oldMat);
                currentStackIndex--;
                if (currentStackIndex == 0)
                    imageChanged = false;
                mainImageView.setImageBitmap(currentMat.getBitmap());
                layoutChangeTo(STATE_HOME);
                return true;

            case (R.id.action_reset):

                // Reset the mainImageView drawable to default
                mainImageView.setImageDrawable(getDrawable(R.drawable.standard));
                originalMat = new ImageMat(((BitmapDrawable) mainImageView.getDrawable()).getBitmap());
                originalMat.copyTo(currentMat);
                originalMat.copyTo(oldMat);
                imageStack.clear();
                imageStack.add(new ImageMat(currentMat));
                currentStackIndex = 0;
                layoutChangeTo(STATE_HOME);
                return true;

            case (R.id.action_done):

                imageChanged = true;
                // Tagging currentMat with the algorithm's output type lets refreshMenuItems enable
                // only the algorithms that accept that type.
                currentMat.setType(currentFilter.getImageType());
                // oldMat becomes the committed result, so the next algorithm starts from it and
                // "Before" compares against it.
                currentMat.copyTo(oldMat);
                mainImageView.setImageBitmap(currentMat.getBitmap());

                // Drop all redo entries after the current stack position
                if (imageStack.size() > currentStackIndex + 1)
                    imageStack.subList(currentStackIndex + 1, imageStack.size()).clear();

                ImageMat tmp = new ImageMat(currentMat);
                // put returns the details list itself, so the operation name is added to the
                // algorithm's details and the same list is attached to the new stack entry.
                DetailPairList ls = currentFilter.getDetails().put("Operation", currentFilter.getName());
                for (DetailPairList.DetailPair p : ls.getAttributes())
                    System.out.println(p.getTitle() + "   " + p.getDescription());
                // The attached details are what redo later shows in its snackbar and table.
                tmp.setLastApplied(ls);
                imageStack.add(tmp);
                currentStackIndex++;
                layoutChangeTo(STATE_HOME);
                return true;

            case (R.id.action_clear):

                // Clear discards the preview by copying the pre-edit image back into currentMat.
                // Nothing is pushed to the history.
                oldMat.copyTo(currentMat);
                mainImageView.setImageBitmap(currentMat.getBitmap());
                layoutChangeTo(STATE_HOME);
                return true;

        }
        return super.onOptionsItemSelected(item);
    }

    private void saveStack() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Please enter a Name");

        // Set up the input
        final EditText input = new EditText(this);

        // Expect plain text as input
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        builder.setView(input);

        // Set up the buttons
        builder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // An empty name is ignored. The ".stack" suffix is added so that loadStack lists
                // the file.
                String fileName = input.getText().toString();
                if (fileName.length() > 0)
                    new AsyncImageStackLoader("save").execute((fileName + ".stack"));
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();
    }

    private void loadStack() {

        // Only names ending in ".stack" are offered, with the six-character suffix removed for
        // display. When the directory is empty or cannot be listed, a toast is shown instead.
        File[] allFiles = new File(stackPath.getAbsolutePath()).listFiles();
        List<String> list = new ArrayList<>();

        if (allFiles != null && allFiles.length > 0) {

            for (File file : allFiles) {
                if (file.getName().endsWith(".stack"))
                    list.add(file.getName().substring(0, file.getName().length() - 6));
            }

            final String[] names = list.toArray(new String[0]);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Select a File");
            // The suffix removed for display is appended again to build the file name for the
            // loader.
            builder.setItems(names, (dialog, which) -> new AsyncImageStackLoader("load").execute(names[which] + ".stack"));
            builder.create().show();

        } else {
            Toast.makeText(this, "You don't have any Processing Stacks saved yet",
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only results coming from the image picker are handled here; any others pass straight to
        // the superclass.
        if (ImagePicker.shouldHandle(requestCode, resultCode, data)) {

            floatingActionsMenu.collapse();
            Image image = ImagePicker.getFirstImageOrNull(data);
            // The picked file is decoded into a new oldMat and copied into the existing
            // originalMat and currentMat. The history restarts with this image as entry 0.
            Bitmap bitmap = BitmapFactory.decodeFile(image.getPath());
            mainImageView.setImageBitmap(bitmap);
            oldMat = new ImageMat(bitmap);                // Before Mat initial set equal to current
            oldMat.copyTo(originalMat);
            oldMat.copyTo(currentMat);
            imageStack.clear();
            imageStack.add(new ImageMat(currentMat));
            currentStackIndex = 0;
            imageChanged = false;
            layoutChangeTo(STATE_HOME);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Updates the state of all menu items to either be enabled or disabled depending on whether
     * their {@link Algorithm} can be applied or not by comparing their accepted types
     * to the current {@link ImageMat} type. This is done in a separate thread.
     *
     * @see Algorithm
     * @see ImageMat
     */
    public void refreshMenuItems() {

        // The type comparison runs on the background thread. Each menu item's enabled state and
        // the drawer unlock are posted back with runOnUiThread, because views must be changed on
        // the UI thread. This post is also what unlocks the drawer that edit mode locked.
        processingHandler.post(() -> {

            for (int i = 0; i < all_items.size(); i++)
                if (currentMat.hasType(class_cv_types.get(i))) {
                    final int j = i;
                    runOnUiThread(() -> all_items.get(j).setEnabled(true));
                } else {
                    final int j = i;
                    runOnUiThread(() -> all_items.get(j).setEnabled(false));
                }
            runOnUiThread(() -> drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED));
        });
    }

    /**
     * Change the Layout to either the
     * {@link #STATE_HOME} or {@link #STATE_EDIT_MODE}
     *
     * @see #refreshMenuItems()
     */
    private void layoutChangeTo(int state) {

        // The before button's bottom margin is changed through its existing layout params object:
        // 40 dp above the floating menu at home, 0 in edit mode.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) dispOld.getLayoutParams();

        switch (state) {

            case (STATE_HOME):

                loading.setVisibility(View.GONE);

                // Clearing currentFilter here is what makes later image taps do nothing in the
                // home state.
                currentFilter = null;
                // Enable item selection and display changed Image
                floatingActionsMenu.setVisibility(View.VISIBLE);

                // Show item availability, depending on type of current Image
                refreshMenuItems();
                dispOld.setBackground(getDrawable(R.drawable.button_old_res_round));
                dispOld.setText("Original");
                params.bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        40, getResources().getDisplayMetrics());
                mainLayout.setLayoutTransition(null);
                doneItem.setVisible(false);
                clearItem.setVisible(false);
                // Undo and redo are both visible when either step is possible, and each is enabled
                // on its own. With 3 entries at index 0, both show, undo is disabled (greyed icon)
                // and redo is enabled.
                undoItem.setVisible(currentStackIndex > 0 || currentStackIndex < imageStack.size() - 1);
                redoItem.setVisible(currentStackIndex > 0 || currentStackIndex < imageStack.size() - 1);
                undoItem.setEnabled(currentStackIndex > 0);
                redoItem.setEnabled(currentStackIndex < imageStack.size() - 1);
                undoItem.setIcon(undoItem.isEnabled() ? R.drawable.ic_undo : R.drawable.ic_undo_dis);
                redoItem.setIcon(redoItem.isEnabled() ? R.drawable.ic_redo : R.drawable.ic_redo_dis);
                saveStackItem.setVisible(true);
                setTitle(getString(R.string.app_name));
                // With false, the layout transition is removed, so the collapse below is not
                // animated twice.
                enableDefaultTransition(false);

                // Update ConfigFragment View Animated
                Transitions.collapse(configFragmentFrame, () -> {
                    dispOld.setVisibility(currentStackIndex == 0 ? View.INVISIBLE : View.VISIBLE);
                    showImageInfo(true);
                });
                editing = false;
                break;

            case (STATE_EDIT_MODE):

                // Disable item selection and Display of the changed Image
                floatingActionsMenu.setVisibility(View.INVISIBLE);
                // The drawer is locked shut so that no other algorithm can be picked while
                // editing. refreshMenuItems unlocks it again on the next return home.
                drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                dispOld.setVisibility(View.VISIBLE);
                dispOld.setText("Before");
                dispOld.setBackground(getDrawable(R.drawable.button_old_res));
                params.bottomMargin = 0;
                doneItem.setVisible(true);
                clearItem.setVisible(true);
                undoItem.setVisible(false);
                redoItem.setVisible(false);
                saveStackItem.setVisible(false);
                // currentFilter must already be set here, which is why switchToFilter assigns it
                // before calling this method.
                setTitle(currentFilter.getName());
                // The panel expands only on the first entry into edit mode. The default layout
                // transition is enabled only after expansion, so later size changes of the panel
                // animate.
                if (!editing) {
                    Transitions.expand(configFragmentFrame, () -> enableDefaultTransition(true));
                }
                editing = true;
                showImageInfo(false);
                break;
        }
    }

    private void showImageInfo(boolean shown) {
        // The Mat is copied on the calling thread, so the background job measures a snapshot
        // rather than a currentMat that may change meanwhile.
        Mat img = new Mat();
        currentMat.getImage().copyTo(img);

        if (shown)
            processingHandler.post(() -> {
                // Binary images are labelled "Binary"; all others show the bit depth of their Mat.
                String bitDepth = currentMat.getType() == ImageMat.TYPE_BINARY
                        ? "Binary" : (OpencvConversions.getMatBitDepth(img) + " bit");
                runOnUiThread(() -> {
                    // The info line fades in over 500 ms only when it was hidden, so repeated
                    // updates do not flicker.
                    if (imageInfo.getVisibility() == View.GONE) {
                        AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
                        anim.setDuration(500);
                        imageInfo.startAnimation(anim);
                    }
                    imageInfo.setVisibility(View.VISIBLE);
                    // Formats as width x height, depth and channel count. For example, a 640x480
                    // three-channel 8-bit image reads "640 x 480  |  8 bit  |  3 Channels", and a
                    // CV_32FC2 Mat gets a " (Complex)" suffix.
                    imageInfo.setText(img.width() + " x " + img.height()
                            + "  |  " + bitDepth
                            + "  |  " + img.channels() + (img.channels() > 1 ? " Channels" : " Channel")
                            + (img.type() == CvType.CV_32FC2 ? " (Complex)" : ""));
                });
            });
        else
            imageInfo.setVisibility(View.GONE);
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
        // quitSafely stops the background looper after messages already due have been handled. The
        // three working Mats are then released explicitly.
        processingHandler.getLooper().quitSafely();
        currentMat.release();
        oldMat.release();
        originalMat.release();
        if (imageStack != null && !imageStack.isEmpty()) {
            imageStack.clear();
        }
    }

    private void enableDefaultTransition(boolean mode) {

        // Only a true call made while no transition is set installs one, animating CHANGING layout
        // changes over 500 ms. Every other call removes the transition.
        if (mode && mainLayout.getLayoutTransition() == null) {
            mainLayout.setLayoutTransition(new LayoutTransition());
            mainLayout.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
            mainLayout.getLayoutTransition().setDuration(LayoutTransition.CHANGING, 500);
        } else {
            mainLayout.setLayoutTransition(null);
        }
    }

    private void applyChangesAlert(Algorithm instance) {
        // The dialog reads the name of the algorithm still being edited. Yes commits its result
        // through the done handler before switching, No switches and leaves the result
        // uncommitted. The new instance was built from currentMat at click time, before this
        // choice.
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage("Apply changes? (" + currentFilter.getName() + ")")
                .setCancelable(false)
                .setPositiveButton("Yes", (dialog, which) -> {
                    onOptionsItemSelected(doneItem);
                    switchToFilter(instance);
                    dialog.cancel();
                })
                .setNegativeButton("No", (dialog, which) -> {
                    switchToFilter(instance);
                    dialog.cancel();
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void switchToFilter(Algorithm instance) {

        try {
            // Setup the new Algorithm for ConfigFragment and display
            configFragment.setupConfigOptions(instance);
            // The initial run uses the option "PROCESS". currentFilter is then assigned, because
            // layoutChangeTo reads its name.
            new AsyncProcessingTask(instance).execute("PROCESS");
            currentFilter = instance;
            layoutChangeTo(STATE_EDIT_MODE);

            // Add Config listeners to all Algorithm options
            ConfigOption[] options = currentFilter.getConfigOptions();
            for (ConfigOption option : options) {
                option.setListener(s -> {
                    try {
                        // A running task is cancelled before a new one starts. A cancelled
                        // AsyncTask calls onCancelled instead of onPostExecute, so a stale result
                        // is never displayed over the newer one.
                        if (processingTask != null && processingTask.getStatus() == AsyncTask.Status.RUNNING)
                            processingTask.cancel(true);

                        // Each option change starts a fresh task with the option's string, which
                        // reaches Algorithm.apply as the option argument.
                        processingTask = new AsyncProcessingTask(currentFilter);
                        processingTask.execute(s);

                    } catch (CvException e) {
                        Snackbar.make(findViewById(android.R.id.content), "Error applying the current Setup",
                                Snackbar.LENGTH_LONG).setAction("Action", null).show();
                    }
                });
            }

            // Add Update Listeners to allow for displaying of temporary image results
            currentFilter.setUpdateListener(new Algorithm.UpdateListener() {
                @Override
                public void updateTemp(Mat disp) {

                    mainImageView.setImageBitmap(OpencvConversions.convertMatToBitMap(disp));
                }

                @Override
                public void updateFinal(ImageMat disp) {

                    disp.copyTo(currentMat);
                    mainImageView.setImageBitmap(currentMat.getBitmap());
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
            layoutChangeTo(STATE_HOME);
            Snackbar.make(findViewById(android.R.id.content),
                    instance.getName() + " can't be applied to the current Image",
                    Snackbar.LENGTH_LONG).setAction("Action", null).show();
        }
    }

    /**
     * Saves the current {@link #mainImageView} to an image file in the devices
     * standard external storage folder under: '/ImageProc Demonstrator/'
     */
    private void saveImage() {

        // saved turns true only after the file is written and the media scan is requested, and the
        // snackbar reports which outcome occurred.
        boolean saved = false;
        String name = "";
        try {
            Bitmap bmp = ((BitmapDrawable) mainImageView.getDrawable()).getBitmap();
            File sdCard = Environment.getExternalStorageDirectory();
            // Saves the currently displayed bitmap, which may be an unconfirmed preview, as a PNG
            // named after the current epoch milliseconds. The quality argument does not affect PNG
            // output because the format is lossless.
            File dir = new File(sdCard.getAbsolutePath() + "/ImageProc Demonstrator");

            //noinspection ResultOfMethodCallIgnored
            dir.mkdirs();
            name = String.format("%d.png", System.currentTimeMillis());
            File file = new File(dir, name);
            try (FileOutputStream fOut = new FileOutputStream(file)) {
                bmp.compress(Bitmap.CompressFormat.PNG, 100, fOut);
                fOut.flush();
                fOut.close();
            }

            // Asking the media scanner to index the new file makes it appear in gallery apps.
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            intent.setData(Uri.fromFile(file));
            sendBroadcast(intent);
            saved = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        Snackbar.make(findViewById(android.R.id.content),
                saved ? "Image saved as: " + name : "Image could not be saved",
                Snackbar.LENGTH_LONG).setAction("Action", null).show();
        floatingActionsMenu.collapse();
    }

    /**
     * Gets the Icon {@link Drawable} corresponding to the given icon name string
     *
     * @param icon icon name
     * @return {@link Drawable} icon
     */
    public static Drawable getImage(Context context, String icon) {
        // getIdentifier returns 0 for an unknown name, and getDrawable then throws
        // Resources.NotFoundException.
        final int resId = context.getResources().getIdentifier(icon, "drawable", context.getPackageName());
        return context.getResources().getDrawable(resId);
    }

    /**
     * Task that loads / saves an {@link ObjectInputStream} or {@link ObjectOutputStream}
     * from or to a file in the applications external storage path '/ImageStacks/' or, if
     * a {@link AssetFileDescriptor} was set, uses that asset as the source for the {@link ObjectInputStream}.
     *
     * @see #setDescriptor(AssetFileDescriptor)
     */
    private final class AsyncImageStackLoader extends AsyncTask<String, Void, String> {

        /**
         * list holds the loaded entries until onPostExecute installs them. fileName is kept for
         * the result toasts.
         */
        List<ImageMat> list;
        String action, fileName;
        private AssetFileDescriptor fileDescriptor;

        AsyncImageStackLoader(String action) {
            this.action = action;
        }

        /**
         * The loading overlay is shown and the drawer locked for the duration. onPostExecute
         * undoes both.
         */
        protected void onPreExecute() {
            loading.setVisibility(View.VISIBLE);
            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }

        protected String doInBackground(String... arg) {

            fileName = arg[0];

            // A stack file has a simple layout: an int count followed by that many serialized
            // ImageMat objects, written in stack order. ImageMat must therefore be Serializable.
            if (action.equals("save")) {

                try {
                    File stackDir = new File(stackPath.getAbsolutePath());
                    //noinspection ResultOfMethodCallIgnored
                    stackDir.mkdirs();
                    File file = new File(stackDir, fileName);
                    try (FileOutputStream fileOutputStream = new FileOutputStream(file);
                         ObjectOutputStream objectOutputStream = new ObjectOutputStream(fileOutputStream)) {

                        objectOutputStream.writeInt(imageStack.size());
                        for (ImageMat m : imageStack) {
                            objectOutputStream.writeObject(m);
                        }
                        objectOutputStream.close();
                        fileOutputStream.flush();
                        fileOutputStream.close();
                    }
                    return "save_success";
                } catch (Exception e) {
                    e.printStackTrace();
                    return "save_fail";
                }
            } else if (action.equals("load")) {

                try {
                    FileInputStream fileInputStream;
                    // Without an asset descriptor the file is read from stackPath; with one, the
                    // bundled asset's stream is used.
                    if (fileDescriptor == null) {
                        File file = new File(stackPath.getAbsolutePath(), fileName);
                        fileInputStream = new FileInputStream(file);
                    } else {
                        fileInputStream = fileDescriptor.createInputStream();
                    }

                    // Both streams are closed by try-with-resources. The count read first tells
                    // how many objects follow, and any failed or wrongly typed object ends the
                    // load as "load_fail".
                    try (fileInputStream; ObjectInputStream objectInputStream = new ObjectInputStream(fileInputStream)) {

                        list = new ArrayList<>();
                        int size = objectInputStream.readInt();

                        for (int i = size; i > 0; i--) {

                            try {
                                Object obj = objectInputStream.readObject();
                                ImageMat m = (ImageMat) obj;
                                list.add(m);
                            } catch (Exception e) {
                                e.printStackTrace();
                                return "load_fail";
                            }
                        }
                        objectInputStream.close();
                        fileInputStream.close();
                    }
                    return "load_success";
                } catch (Exception e) {
                    e.printStackTrace();
                    return "load_fail";
                }
            }
            return "fail";
        }

        void setDescriptor(AssetFileDescriptor descriptor) {
            fileDescriptor = descriptor;
        }

        @Override
        protected void onPostExecute(String result) {
            // Results are handled 800 ms later on the main looper, so the loading overlay stays
            // visible for at least that long even on quick operations.
            new Handler(getMainLooper()).postDelayed(() -> {
                loading.setVisibility(View.GONE);
                drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                int val = -1;
                // The result string is mapped to a code: 0 save ok, 1 save failed, 2 load ok, 3
                // load failed. Any other string, such as "fail" from an unknown action, shows
                // "Unknown Error!".
                switch (result) {
                    case "load_success":
                        val = 2;
                        break;
                    case "load_fail":
                        val = 3;
                        break;
                    case "save_success":
                        val = 0;
                        break;
                    case "save_fail":
                        val = 1;
                        break;
                }
                switch (val) {
                    case 0:
                        Toast.makeText(MainActivity.this, "Successfully saved " + fileName + " to File",
                                Toast.LENGTH_LONG).show();
                        break;
                    case 1:
                        Toast.makeText(MainActivity.this, "Could not save " + fileName,
                                Toast.LENGTH_LONG).show();
                        break;
                    case 2:
                        // A successful load replaces the history and shows entry 0. Working Mats
                        // are refreshed by copying into the existing objects, and the home state
                        // recomputes undo/redo. An empty loaded list changes nothing and shows no
                        // toast.
                        if (list != null && !list.isEmpty()) {
                            Toast.makeText(MainActivity.this, "Successfully loaded " + fileName,
                                    Toast.LENGTH_LONG).show();
                            imageStack = list;
                            currentStackIndex = 0;
                            imageStack.get(currentStackIndex).copyTo(currentMat);
                            currentMat.copyTo(oldMat);
                            currentMat.copyTo(originalMat);
                            mainImageView.setImageBitmap(currentMat.getBitmap());
                            layoutChangeTo(STATE_HOME);
                        }
                        break;
                    case 3:
                        Toast.makeText(MainActivity.this, "Could not load " + fileName,
                                Toast.LENGTH_LONG).show();
                        break;
                    default:
                        Toast.makeText(MainActivity.this, "Unknown Error!",
                                Toast.LENGTH_LONG).show();
                }
            }, 800);
        }

        protected void onCancelled() {
            super.onCancelled();
        }
    }

    /**
     * AsyncTask that invokes the given {@link Algorithm} and afterwards displays the result
     */
    private final class AsyncProcessingTask extends AsyncTask<String, Void, String> {

        /**
         * disp is the result to display; m is the zoom matrix captured before processing.
         * timeNeeded first holds the start time and later the elapsed milliseconds.
         */
        ImageMat disp;
        Matrix m;
        Algorithm filter;
        long timeNeeded;

        AsyncProcessingTask(Algorithm filter) {
            this.filter = filter;
        }

        protected void onPreExecute() {
            super.onPreExecute();

            // Get the previous matrix to display (for zoom level)
            m = new Matrix();
            mainImageView.getAttacher().getSuppMatrix(m);

            // onPreExecute runs on the main thread, so this Handler posts there. After 300 ms the
            // loading overlay appears only if the task is still running, which keeps short runs
            // free of flicker.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {

                    // Show the loading indicator if the filter is still running after 300 ms
                    if (getStatus() == Status.RUNNING) {
                        loading.setVisibility(View.VISIBLE);
                    }
                }
            }, 300);
            timeNeeded = System.currentTimeMillis();
        }

        protected String doInBackground(String... arg) {

            try {
                String option = arg[0];
                // The algorithm always reads from oldMat, the pre-edit image, and writes into
                // currentMat. Repeated option changes therefore never compound on an earlier
                // preview.
                disp = filter.apply(oldMat, currentMat, option);
                return "Executed";
            } catch (Exception e) {
                e.printStackTrace();
            }

            return "failed";
        }

        @Override
        protected void onPostExecute(String result) {

            // Elapsed time is recorded as a detail. For example, a start at 1000 ms and an end at
            // 1250 ms gives "250 ms", and done later attaches this to the stack entry.
            timeNeeded = System.currentTimeMillis() - timeNeeded;
            filter.getDetails().put("Time needed", (timeNeeded + " ms"));

            // disp stays null when apply threw, so the previous image remains on screen.
            if (disp != null) {
                mainImageView.setImageBitmap(disp.getBitmap());
                if (m != null) {
                    mainImageView.setDisplayMatrix(m);
                }
            }

            loading.setVisibility(View.GONE);

            // A failed run reports the algorithm's name and leaves edit mode.
            if (result.equals("failed")) {

                loading.setVisibility(View.GONE);
                Snackbar.make(findViewById(android.R.id.content),
                        currentFilter != null ? currentFilter.getName() + " couldn't be applied!" : "Fail",
                        Snackbar.LENGTH_LONG).setAction("Action", null).show();
                layoutChangeTo(STATE_HOME);
            }
        }

        protected void onCancelled() {
            super.onCancelled();
        }

    }
}
