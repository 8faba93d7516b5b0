/*
 * Drives SettingsActivity as a user would, starting from the launcher intent and clicking through
 * the fragments shown in setting_container. The helpers launch, start, click and clickRow each run
 * the main looper afterwards, so fragment transactions and posted slide animations have finished
 * before anything is asserted. The texts helper flattens visible TextViews into one "|"-separated
 * string that the tests compare. A language pick restarts the activity with an intent, which the
 * test runs in turn. The last two tests build SettingsActivity directly, to check the locale
 * mapping and the feedback body format.
 */
package hk.com.quanevio.mirrorapp.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.ComponentName;
import android.content.Intent;
import android.net.MailTo;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import hk.com.quanevio.mirrorapp.HeadUnitPeer;
import hk.com.quanevio.mirrorapp.MainActivity;
import hk.com.quanevio.mirrorapp.MirrorAPPApplication;
import hk.com.quanevio.mirrorapp.R;
import hk.com.quanevio.mirrorapp.db.SharedPreference;
import hk.com.quanevio.mirrorapp.settings.fragment.QuestionFourFragment;
import hk.com.quanevio.mirrorapp.settings.fragment.QuestionFragment;
import hk.com.quanevio.mirrorapp.settings.fragment.QuestionOneFragment;
import hk.com.quanevio.mirrorapp.settings.fragment.QuestionThreeFragment;
import hk.com.quanevio.mirrorapp.settings.fragment.QuestionTwoFragment;
import hk.com.quanevio.mirrorapp.settings.fragment.SettingAboutFragment;
import hk.com.quanevio.mirrorapp.settings.fragment.SettingFAQFragment;
import hk.com.quanevio.mirrorapp.settings.fragment.SettingLanguagesFragment;
import hk.com.quanevio.mirrorapp.settings.fragment.SettingMainFragment;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * The settings screens reached from the launcher start with clicks: home, About, the settings
 * list, languages, FAQ and feedback; then the language mapping and the feedback body rules.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    /**
     * Head unit info with a brand, a model and two version entries; the feedback body renders each
     * entry as a tab, the type and the version in brackets, so this gives "\tMCU(1.2)\n\tOS(9)".
     */
    private static final String HU_INFO = "{\"brand\":\"Acme\",\"model\":\"X1\",\"version_info\":"
            + "[{\"type\":\"MCU\",\"version\":\"1.2\"},{\"type\":\"OS\",\"version\":\"9\"}]}";

    /**
     * Cast so the tests can call setHUInfo, and so the PackageManager lookups of the version name
     * use this same application.
     */
    private final MirrorAPPApplication app = (MirrorAPPApplication) RuntimeEnvironment.getApplication();

    @After
    public void tearDown() throws Exception {
        // Runs after every test, including those that never started the peer, so the next test
        // begins without the peer the feedback test started.
        HeadUnitPeer.stop();
    }

    /** The launcher opens MainActivity, which starts SettingsActivity: that intent is run. */
    private SettingsActivity launch() {
        Intent launcher = Intent.makeMainActivity(new ComponentName(app, MainActivity.class));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        // Only the first recorded start is taken, which is the redirect that MainActivity made
        // during setup.
        return start(shadowOf(main).getNextStartedActivity());
    }

    private static SettingsActivity start(Intent intent) {
        // Fails here if an intent targets some other activity, before anything is built from it.
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        idle();
        // Starts recorded during setup are dropped, so a later getNextStartedActivity sees only
        // what a click caused: the restart, the mail chooser, or null for the Version row.
        shadowOf(activity).clearNextStartedActivities();
        return activity;
    }

    /** Runs layout, the posted ad callbacks and the slides of up to 800 ms. */
    private static void idle() {
        // One second covers the 800 ms slides, so a fragment is fully in place or fully gone when
        // this returns.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    private static Fragment shown(SettingsActivity activity) {
        // Gives null while the home is showing, because no fragment sits in the container;
        // assertHomeShown relies on that.
        return activity.getFragmentManager().findFragmentById(R.id.setting_container);
    }

    /** Clicks a view of the shown fragment, or of the home when no fragment is shown. */
    private static void click(SettingsActivity activity, int id) {
        Fragment fragment = shown(activity);
        (fragment == null ? activity.findViewById(id) : fragment.getView().findViewById(id)).performClick();
        idle();
    }

    private static RecyclerView list(SettingsActivity activity) {
        // Needs a shown fragment; with none, getView is called on null.
        return shown(activity).getView().findViewById(R.id.id_recycler_view);
    }

    private static void clickRow(SettingsActivity activity, int row) {
        // findViewHolderForAdapterPosition gives null for a row not yet laid out, so this only
        // works after the idle that follows the previous click.
        list(activity).findViewHolderForAdapterPosition(row).itemView.performClick();
        idle();
    }

    /** The texts shown under a view, in order, each followed by "|". */
    private static String texts(View view) {
        // The visibility check comes first, so a hidden TextView adds nothing, and the hidden
        // children of a group are skipped as well.
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            // A TextView, and so a Button too, ends the descent; a button labelled About gives
            // "About|".
            return ((TextView) view).getText() + "|";
        }
        StringBuilder builder = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Children are visited in index order, so the string follows the layout order, for
                // example a row label before its ">".
                builder.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return builder.toString();
    }

    private static boolean ticked(ImageView choice) {
        // Compares the resource the drawable was created from, since the tick and the empty mark
        // differ only by that resource.
        return shadowOf(choice.getDrawable()).getCreatedFromResId() == R.mipmap.setting_tick;
    }

    private void assertHomeShown(SettingsActivity activity) {
        assertNull(shown(activity));
        // The home layout and the fragment container swap visibility, so both are checked along
        // with the empty container.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mirror_main_layout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.setting_container).getVisibility());
    }

    @Test
    public void homeShowsItsThreeButtons() {
        SettingsActivity activity = launch();

        assertHomeShown(activity);
        assertEquals("About|", texts(activity.findViewById(R.id.id_about_btn)));
        assertEquals("Sync photo|", texts(activity.findViewById(R.id.id_sync_photo_btn)));
        assertEquals("Settings|", texts(activity.findViewById(R.id.id_settings_btn)));
        // After idle the ad view has been added, so the container holds exactly one child.
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.ad_view_container)).getChildCount());
    }

    @Test
    public void aboutSlidesInAndBackReturns() {
        SettingsActivity activity = launch();

        click(activity, R.id.id_about_btn);
        assertTrue(shown(activity) instanceof SettingAboutFragment);
        // An open fragment hides the home layout; the back click below must undo both
        // visibilities.
        assertEquals(View.GONE, activity.findViewById(R.id.mirror_main_layout).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.setting_container).getVisibility());

        click(activity, R.id.id_setting_about_title_back_image_view);
        assertHomeShown(activity);
    }

    @Test
    public void settingsShowsFourRowsWithTheVersionName() throws Exception {
        SettingsActivity activity = launch();
        String versionName = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;

        click(activity, R.id.id_settings_btn);
        assertTrue(shown(activity) instanceof SettingMainFragment);
        // The fragment shown for Settings is the one added under the tag "SettingVersionFragment".
        assertSame(shown(activity), activity.getFragmentManager().findFragmentByTag("SettingVersionFragment"));
        // Four rows, each a label followed by ">" or, for Version, the package's version name, for
        // example "...Version|1.0|Feedback|>|".
        assertEquals("Languages|>|FAQ|>|Version|" + versionName + "|Feedback|>|", texts(list(activity)));

        // Row 2 is Version: clicking it leaves the list in place and starts no activity.
        clickRow(activity, 2);
        assertTrue(shown(activity) instanceof SettingMainFragment);
        assertNull(shadowOf(activity).getNextStartedActivity());

        click(activity, R.id.id_setting_version_title_back_image_view);
        assertHomeShown(activity);
    }

    /**
     * Opens Settings, Languages, clicks a language row: the tick moves there from the row that had
     * it. Starts the activity that the pick asks for.
     */
    private SettingsActivity pickLanguage(SettingsActivity activity, int row, int choice, int option, int before) {
        // clickRow's index 0 is the Languages row of the settings list.
        click(activity, R.id.id_settings_btn);
        clickRow(activity, 0);
        assertTrue(shown(activity) instanceof SettingLanguagesFragment);
        View page = shown(activity).getView();
        // before names the choice image that carries the tick when the page opens; it comes from
        // the option stored by the previous pick.
        assertTrue(ticked((ImageView) page.findViewById(before)));
        // A direct performClick with no idle, so the ticks and the stored option are checked as
        // the click leaves them.
        page.findViewById(row).performClick();

        assertTrue(ticked((ImageView) page.findViewById(choice)));
        assertFalse(ticked((ImageView) page.findViewById(before)));
        // option is the stored number, for example 2 for Spanish and 3 for French.
        assertEquals(option, SharedPreference.getMirrorAPPLanguageOption());
        Intent restart = shadowOf(activity).getNextStartedActivity();
        // assertEquals on the flags needs exactly these two flags and no others.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags());
        // The returned activity is the restarted one; callers must go on with it, since the old
        // one is not driven again.
        return start(restart);
    }

    @Test
    public void pickedLanguageIsTickedStoredAndShown() {
        // On a fresh start the auto row holds the tick; Spanish stores option 2 and relabels the
        // home.
        SettingsActivity activity = pickLanguage(launch(), R.id.id_setting_languages_spanish_layout,
                R.id.id_setting_languages_spanish_choice, 2, R.id.id_setting_languages_auto_choice);
        assertEquals("Acerca de|", texts(activity.findViewById(R.id.id_about_btn)));

        // Spanish is now the ticked choice, because the option stored by the first pick survives
        // the restart.
        activity = pickLanguage(activity, R.id.id_setting_languages_french_layout,
                R.id.id_setting_languages_french_choice, 3, R.id.id_setting_languages_spanish_choice);
        assertEquals("À propos|", texts(activity.findViewById(R.id.id_about_btn)));
        assertEquals("Paramètres|", texts(activity.findViewById(R.id.id_settings_btn)));

        activity = pickLanguage(activity, R.id.id_setting_languages_auto_layout,
                R.id.id_setting_languages_auto_choice, 0, R.id.id_setting_languages_french_choice);
        assertEquals("About|", texts(activity.findViewById(R.id.id_about_btn)));
    }

    @Test
    public void eachFaqRowOpensItsQuestionAndBackReturns() {
        // Parallel arrays indexed by FAQ row: rows 0 to 3 have their own fragment classes and back
        // buttons, while rows 4 to 6 share QuestionFragment and a single back id.
        Class<?>[] pages = {QuestionOneFragment.class, QuestionTwoFragment.class, QuestionThreeFragment.class,
                QuestionFourFragment.class, QuestionFragment.class, QuestionFragment.class, QuestionFragment.class};
        int[] backs = {R.id.id_setting_faq_one_title_back_image_view, R.id.id_setting_faq_two_title_back_image_view,
                R.id.id_setting_faq_three_title_back_image_view, R.id.id_setting_faq_four_title_back_image_view,
                R.id.id_setting_faq_title_back_image_view, R.id.id_setting_faq_title_back_image_view,
                R.id.id_setting_faq_title_back_image_view};
        int[] questions = {R.string.faq_question_one, R.string.faq_question_two, R.string.faq_question_three,
                R.string.faq_question_four, R.string.faq_question_five, R.string.faq_question_six,
                R.string.faq_question_seven};
        int[] answers = {R.string.fag_one_answer_part_one, R.string.fag_two_answer_part_one,
                R.string.fag_three_answer_part_one, R.string.fag_four_answer_part_one,
                R.string.fag_five_answer_part_one, R.string.fag_six_answer_part_one,
                R.string.fag_seven_answer_part_one};
        SettingsActivity activity = launch();
        click(activity, R.id.id_settings_btn);
        clickRow(activity, 1);
        assertTrue(shown(activity) instanceof SettingFAQFragment);
        // Seven rows are expected, matching the length of each array above.
        assertEquals(7, list(activity).getAdapter().getItemCount());

        for (int row = 0; row < 7; row++) {
            clickRow(activity, row);
            assertSame(pages[row], shown(activity).getClass());
            String page = texts(shown(activity).getView());
            // The question must be followed at once by the first part of its answer in view order;
            // on failure the whole page text is printed.
            assertTrue(page, page.contains(activity.getString(questions[row]) + "|" + activity.getString(answers[row])));

            click(activity, backs[row]);
            // Back returns to the FAQ list, not the home, so the next row can be clicked.
            assertTrue(shown(activity) instanceof SettingFAQFragment);
        }
    }

    /** After a connection in which the head unit sent its info, the launcher start's Feedback. */
    @Test
    @Config(shadows = HeadUnitPeer.class)
    public void feedbackOffersMailWithTheHeadUnitInfo() throws Exception {
        // The peer is started and answers the device info before launch, so the application
        // already holds the info when Feedback is clicked.
        HeadUnitPeer.start();
        HeadUnitPeer.answerDeviceInfo("Car HU", HU_INFO);
        SettingsActivity activity = launch();
        click(activity, R.id.id_settings_btn);
        // Row 3 is Feedback; it starts a chooser rather than a fragment.
        clickRow(activity, 3);

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real SENDTO intent in EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // MailTo splits the data URI into recipient, subject and body.
        MailTo mailTo = MailTo.parse(mail.getData().toString());
        assertEquals("feedback@support.example", mailTo.getTo());
        assertEquals(activity.getString(R.string.s_feedback_title), mailTo.getSubject());
        String versionName = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        // contains, not equals, since the body carries more text around these lines; the phone
        // line is the brand, a tab and the model.
        assertTrue(mailTo.getBody(), mailTo.getBody().contains("Head unit brand: Acme\nHead unit model: X1\nHead unit versions:\n"
                + "\tMCU(1.2)\n\tOS(9)\nApp version: " + versionName + "\nPhone: " + Build.BRAND + "\t" + Build.MODEL));
    }

    /** Options 0 to 4 give the default, English, Spanish, French and Portuguese; others change nothing. */
    @Test
    @Config(qualifiers = "fr")
    public void languageOptionSetsTheLocale() {
        // Parallel arrays: 7 is out of range and keeps the fr qualifier, 0 follows the qualifier,
        // and 1 to 4 force English, Spanish, French and Portuguese.
        int[] options = {7, 1, 0, 2, 3, 4};
        String[] languages = {"fr", "en", "fr", "es", "fr", "pt"};
        String[] about = {"À propos", "About", "À propos", "Acerca de", "À propos", "Sobre"};
        for (int i = 0; i < options.length; i++) {
            SharedPreference.saveMirrorAPPLanguageOption(options[i]);
            // Built without an intent each time, so the language comes only from the option stored
            // just before.
            SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
            assertEquals(languages[i], activity.getResources().getConfiguration().locale.getLanguage());
            assertEquals(about[i] + "|", texts(activity.findViewById(R.id.id_about_btn)));
        }
    }

    /** Brand, model and versions from a good, partial, malformed or missing HU info JSON. */
    @Test
    public void feedbackBodyTakesWhatTheHuInfoHolds() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The cases are full JSON; JSON without a model and with a version entry missing its
        // version, which shows as "(null)"; malformed JSON; text that is not JSON; and null. The
        // last three give empty brand, model and versions.
        String[][] cases = {
                {HU_INFO, "Acme", "X1", "\tMCU(1.2)\n\tOS(9)"},
                {"{\"brand\":\"Acme\",\"version_info\":[{\"type\":\"MCU\"}]}", "Acme", "", "\tMCU(null)"},
                {"{\"brand\":\"Acme\" \"model\"}", "", "", ""},
                {"brand=Acme", "", "", ""},
                {null, "", "", ""}};
        // The expected phone text here also carries ",Android" and the OS release.
        String phone = Build.BRAND + "\t" + Build.MODEL + ",Android" + Build.VERSION.RELEASE;
        for (String[] c : cases) {
            // getFeedbackContent reads the application's current info on each call, so one
            // activity serves every case.
            app.setHUInfo(c[0]);
            // The expected body comes from the same format string, with brand, model, versions,
            // app version and phone; a failure is labelled with the input.
            assertEquals(c[0], activity.getString(R.string.s_feedback_content, c[1], c[2], c[3],
                    activity.getAppVersion(), phone), activity.getFeedbackContent());
        }
    }
}
