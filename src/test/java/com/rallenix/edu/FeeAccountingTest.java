/*
 * Drives the staff side of fee accounting under Robolectric. A staff user with one class, two
 * batches, and fee and student rights opens the student list, then either one student's account or
 * the long-press menu. setUp seeds FeePaymentTest's FEES data and three short profiles, and builds
 * the student list afresh for each test. The tests reuse FeePaymentTest's row, tap, text and read
 * helpers, so the same stage amounts are checked from the staff screen.
 */
package com.rallenix.edu;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.MenuItem;
import android.widget.PopupMenu;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.rallenix.edu.activity.StaffAccountingActivity;
import com.rallenix.edu.activity.StudentAddActivity;
import com.rallenix.edu.activity.StudentProfileActivity;
import com.rallenix.edu.activity.StudentSelectFeeActivity;
import com.rallenix.edu.activity.WebViewActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import static com.rallenix.edu.FeePaymentTest.read;
import static com.rallenix.edu.FeePaymentTest.row;
import static com.rallenix.edu.FeePaymentTest.rowText;
import static com.rallenix.edu.FeePaymentTest.tap;
import static com.rallenix.edu.FeePaymentTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The staff's fee accounting: a batch's students, one student's stages, balances and receipts. */
@RunWith(RobolectricTestRunner.class)
public class FeeAccountingTest {

    /**
     * Three short profiles: s1 and s2 in batch b1, and s3 in batch b2. Row 0 of the list is s1, as
     * the opened key shows.
     */
    private static final String STUDENTS = "{\"profile_short\":{"
            + "\"s1\":{\"name\":\"Anu\",\"id\":\"A1\",\"roll\":\"1\",\"batch\":\"b1\",\"contact\":\"+9198\",\"gender\":\"Female\",\"image\":\"\"},"
            + "\"s2\":{\"name\":\"Rahul\",\"id\":\"A2\",\"roll\":\"2\",\"batch\":\"b1\",\"contact\":\"+9197\",\"gender\":\"Male\",\"image\":\"\"},"
            + "\"s3\":{\"name\":\"Meera\",\"id\":\"A3\",\"roll\":\"1\",\"batch\":\"b2\",\"contact\":\"+9196\",\"gender\":\"Female\",\"image\":\"\"}}}";

    /**
     * The student list, built fresh by setUp for each test.
     */
    private StudentSelectFeeActivity students;

    @Before
    public void setUp() {
        TestData.reset();
        // Roles give class c1 with batches b1 and b2, and authorization grants r_fee and w_student
        // under the center.
        String uid = TestData.signIn("staff@x.example");
        TestData.seed("user/" + uid, "{\"roles\":{\"NOORUL\":{\"c1\":{\"name\":\"Class 10\",\"batches\":{\"b1\":\"Morning\",\"b2\":\"Evening\"}}}},"
                + "\"authorization\":{\"NOORUL\":{\"r_fee\":true,\"w_student\":true}}}");
        // The full fee data is seeded first, then the student node is seeded with the short
        // profiles.
        TestData.seed("center/NOORUL", FeePaymentTest.FEES);
        TestData.seed("center/NOORUL/student", STUDENTS);
        students = Robolectric.buildActivity(StudentSelectFeeActivity.class).setup().get();
        TestData.idle();
    }

    @Test
    public void batchStudentOpensItsAccountWithTotalsAndReceipts() {
        // Two students are counted: only batch b1's s1 and s2, not s3 of b2.
        assertEquals("Students (2)", text(students, R.id.textViewSummary));
        SearchView search = (SearchView) ((Toolbar) students.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search).getActionView();
        // The lowercase query still leaves exactly one matching student.
        search.setQuery("anu", false);
        TestData.idle();
        RecyclerView list = students.findViewById(R.id.recyclerViewAttendees);
        assertEquals(1, list.getAdapter().getItemCount());

        tap(list, 0);
        Intent open = shadowOf(students).getNextStartedActivity();
        assertEquals("s1", open.getStringExtra("key"));
        StaffAccountingActivity account = Robolectric.buildActivity(StaffAccountingActivity.class, open).setup().get();
        TestData.idle();
        assertEquals("Anu", text(account, R.id.textViewName));
        RecyclerView stages = account.findViewById(R.id.recyclerView);
        // The same figures as the student's own account: Term 1 is paid, Term 2 is 3000 - 1000 -
        // 500 - 200 = 1300, and transport is 700.
        assertEquals("PAID 3500", rowText(stages, 0, R.id.textViewAmount));
        assertEquals("PENDING 1300", rowText(stages, 1, R.id.textViewAmount));
        assertEquals("3000 INR\n-1000 INR\n-500 INR\n-200 INR", rowText(stages, 1, R.id.textViewAmounts));
        assertEquals("PENDING 700", rowText(stages, 2, R.id.textViewAmount));
        tap(stages, 1);
        tap(stages, 2);
        // Selecting Term 2 and transport adds their pending amounts, 1300 + 700 = 2000, shown as a
        // double.
        assertEquals("Total : 2000.0", text(account, R.id.bottomSheetHeading));

        row(stages, 0).findViewById(R.id.imageButtonReceipt).performClick();
        Intent receipt = shadowOf(account).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), receipt.getComponent().getClassName());
        // The receipt URL carries the receipt number and the encoded paymentFor field for Term 1.
        assertTrue(receipt.getStringExtra("URL").contains("R1"));
        assertTrue(receipt.getStringExtra("URL").contains(Uri.encode("paymentFor=Term 1&")));
    }

    @Test
    public void longPressMenuViewsAndDeletesAndAddOpensTheForm() {
        RecyclerView list = students.findViewById(R.id.recyclerViewAttendees);
        // The long press is on the row's cardViewParent, and the same popup listener then serves
        // both view and delete.
        row(list, 0).findViewById(R.id.cardViewParent).performLongClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        PopupMenu.OnMenuItemClickListener menu = shadowOf(popup).getOnMenuItemClickListener();
        menu.onMenuItemClick(popup.getMenu().findItem(R.id.action_view));
        Intent view = shadowOf(students).getNextStartedActivity();
        assertEquals(StudentProfileActivity.class.getName(), view.getComponent().getClassName());
        assertEquals("s1", view.getStringExtra("key"));

        menu.onMenuItemClick(popup.getMenu().findItem(R.id.action_delete));
        // Confirming deletion removes the full profile and drops the list to one row; the outcome
        // is shown as an alert message.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestData.idle();
        assertNull(read("center/NOORUL/student/profile/s1"));
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Student deleted", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        MenuItem add = ((Toolbar) students.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_add);
        // The add item is passed straight to onOptionsItemSelected and opens the add form.
        students.onOptionsItemSelected(add);
        assertEquals(StudentAddActivity.class.getName(), shadowOf(students).getNextStartedActivity().getComponent().getClassName());
    }
}
