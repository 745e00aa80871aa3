/*
 * Runs three screens under Robolectric against seeded data and checks what they render: the answer
 * sheet reached from the exam list, an answer sheet opened directly that still needs manual
 * grading, and the results list with its chart toggle and attachment download. Each test seeds
 * JSON under center/NOORUL, builds an activity, then calls TestData.idle before inspecting views.
 * setUp makes s1 the default student, and all seeded answers, corrections and results are keyed by
 * s1.
 */
package com.rallenix.edu;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.rallenix.edu.activity.UserExamListActivity;
import com.rallenix.edu.activity.UserExaminationResultActivity;
import com.rallenix.edu.activity.UserResultActivity;
import com.rallenix.edu.helper.LocalDB;
import com.rallenix.edu.helper.MyUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The answer sheet of a paper and the student's results across exams. */
@RunWith(RobolectricTestRunner.class)
public class ExamResultTest {
    /**
     * s1's short profile points at course c10 and batch b10a; c10 names subject structure ss1,
     * which labels p1 Mathematics and p2 Physics, the names the results rows show.
     */
    private static final String STUDENT = "'student': {'profile_short': {'s1': {'name': 'Anu', 'course': 'c10', 'batch': 'b10a'}}},"
            + "'course': {'details': {'c10': {'subject': 'ss1'}}},"
            + "'subjectStructure': {'ss1': {'subjects': {'p1': {'name': 'Mathematics'}, 'p2': {'name': 'Physics'}}}},";

    @Before
    public void setUp() {
        TestData.reset();
        TestData.signIn("anu@x.example");
        new LocalDB(RuntimeEnvironment.getApplication()).setDefaultStudent("s1");
    }

    @Test
    public void answerSheetOpensFromTheExamListWithMarksTimeRankRemarksAndChart() {
        // Yesterday's time is passed through the app's own format-and-parse pair, so the seeded
        // date is a value the app itself produces; with published and result both true, the list's
        // first row opens this paper.
        long yesterday = MyUtils.getLongDate(MyUtils.getFormattedDate(System.currentTimeMillis() - 86400000L));
        // Traced by the asserts below: q1 picks the correct b for +4, q2 picks the wrong b for -1,
        // q3's 'delhi ' matches 'Delhi' for +3, q4 is a textarea given 4 in corrections, and q5 is
        // unanswered. That gives 4 - 1 + 3 + 4 = 10 out of 15, with 4 of 5 attempted.
        TestData.seed("center/NOORUL", "{" + STUDENT + "'exam': {"
                + "'structure': {'b10a': {'e1': {'name': 'Term 1', 'subjects': {'p1': {'date': " + yesterday + ", 'start': 0, 'end': 0, 'published': true, 'result': true}}}}},"
                + "'paper': {'e1': {'p1': {"
                + "'q1': {'question': '2 + 2 = ?', 'type': 'radio', 'marks': 4, 'lost': 1, 'options': {'a': {'option': '3'}, 'b': {'option': '4', 'correct': true}}},"
                + "'q2': {'question': 'Primes', 'type': 'checkbox', 'marks': 2, 'lost': 1, 'options': {'a': {'option': '2', 'correct': true}, 'b': {'option': '4'}}},"
                + "'q3': {'question': 'Capital of India', 'type': 'textfields', 'marks': 3, 'options': {'o1': {'option': 'Delhi'}}},"
                + "'q4': {'question': 'Explain rain', 'type': 'textarea', 'marks': 5, 'options': {'o0': {'option': ''}}},"
                + "'q5': {'question': '1 + 1 = ?', 'type': 'radio', 'marks': 1, 'options': {'a': {'option': '2', 'correct': true}}}}}},"
                + "'answer': {'e1': {'p1': {'s1': {'q1': {'b': true}, 'q2': {'b': true}, 'q3': {'o1': 'delhi '}, 'q4': {'o0': 'Clouds cool.'}}}}},"
                + "'corrections': {'e1': {'p1': {'s1': {'time': {'q1': {'1000': 61000}, 'q2': {'200000': 230000}},"
                + " 'marks': {'q4': 4}, 'rank': '3', 'remarks': 'Well done'}}}}}}");
        UserExamListActivity list = Robolectric.buildActivity(UserExamListActivity.class).setup().get();
        TestData.idle();
        ((RecyclerView) list.findViewById(R.id.recyclerView)).getChildAt(0).performClick();
        // The started intent is reused to build the sheet, so the sheet receives exactly the
        // extras the list put in.
        Intent started = shadowOf(list).getNextStartedActivity();
        assertEquals(UserExaminationResultActivity.class.getName(), started.getComponent().getClassName());

        UserExaminationResultActivity sheet = Robolectric.buildActivity(UserExaminationResultActivity.class, started).setup().get();
        TestData.idle();
        assertEquals("10 / 15", text(sheet, R.id.textViewOverallMarks));
        assertEquals("Attempted : 4/5", text(sheet, R.id.textViewAttempted));
        // Time pairs run from start to end in ms: q1 gives 61000 - 1000 = 60000 and q2 gives
        // 230000 - 200000 = 30000, for 90 s in all, and 90 s over 5 questions gives the 18 s
        // average.
        assertEquals("Time taken : 1.0 min 30.0 sec", text(sheet, R.id.textViewTotalTimeTaken));
        assertEquals("Avg time : 0.0 min 18.0 sec", text(sheet, R.id.textViewAvgTime));
        assertEquals("Ranked 3", text(sheet, R.id.textViewRank));
        assertEquals("Remarks\nWell done", text(sheet, R.id.textViewRemarks));
        List<String> slices = new ArrayList<>();
        for (PieEntry entry : ((PieChart) sheet.findViewById(R.id.pieChart)).getData().getDataSet().getEntries())
            slices.add(entry.getLabel() + " " + (int) entry.getValue());
        // Gained is 4 + 3 + 4 = 11, Lost is q2's penalty of 1, and Unanswered is q5's 1 mark.
        assertEquals("[Unanswered 1, Gained 11, Lost 1, Missed 1]", slices.toString());

        RecyclerView questions = sheet.findViewById(R.id.recyclerView);
        // Rows follow question order, so row 0 is q1, whose 60000 ms shows as 1.0 min 0.0 sec.
        assertEquals("Time spent : 1.0 min 0.0 sec", text(question(questions, 0), R.id.textViewTimeSpent));
        assertEquals("+4", text(question(questions, 0), R.id.textViewMarksGained));
        assertEquals("-1", text(question(questions, 1), R.id.textViewMarksLost));
        assertEquals("+3", text(question(questions, 2), R.id.textViewMarksGained));
        assertEquals("+4", text(question(questions, 3), R.id.textViewMarksGained));
        assertEquals(View.VISIBLE, question(questions, 4).findViewById(R.id.textViewUnattempted).getVisibility());
    }

    @Test
    public void answerSheetCountsUngradedTextAreasAsManualCorrectionsAndWrongTextAsLost() {
        // No corrections node is seeded: q1's 'Mumbai' misses 'Delhi' and costs its lost 1, and
        // textarea q2 stays ungraded, giving -1 out of 3 + 5 = 8, no rank, and one manual
        // correction.
        TestData.seed("center/NOORUL/exam", "{'paper': {'e1': {'p1': {"
                + "'q1': {'question': 'Capital of India', 'type': 'textfields', 'marks': 3, 'lost': 1, 'options': {'o1': {'option': 'Delhi'}}},"
                + "'q2': {'question': 'Explain rain', 'type': 'textarea', 'marks': 5, 'options': {'o0': {'option': '', 'images': {'i1': 'https://center.example/fig.png'}}}}}}},"
                + "'answer': {'e1': {'p1': {'s1': {'q1': {'o1': 'Mumbai'}, 'q2': {'o0': 'Clouds cool.'}}}}}}");
        // Opens the sheet directly, with key selecting exam e1 and key2 selecting paper p1.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserExaminationResultActivity.class)
                .putExtra("name", "Term 1 - Mathematics").putExtra("key", "e1").putExtra("key2", "p1");
        UserExaminationResultActivity sheet = Robolectric.buildActivity(UserExaminationResultActivity.class, intent).setup().get();
        TestData.idle();
        assertEquals("-1 / 8", text(sheet, R.id.textViewOverallMarks));
        assertEquals("Attempted : 2/2", text(sheet, R.id.textViewAttempted));
        assertEquals("Ranked n/a", text(sheet, R.id.textViewRank));
        assertEquals("1 manual corrections required", text(sheet, R.id.textViewRemarks));
        RecyclerView questions = sheet.findViewById(R.id.recyclerView);
        View textarea = question(questions, 1);
        // An ungraded textarea shows N/A in the unattempted label, while the student's text and
        // the option's one image still appear in its marked options.
        assertEquals("N/A", text(textarea, R.id.textViewUnattempted));
        View answer = ((ViewGroup) textarea.findViewById(R.id.linearLayoutMarkedOptions)).getChildAt(0);
        assertEquals("Clouds cool.", text(answer, R.id.textViewOption));
        assertEquals(1, ((RecyclerView) answer.findViewById(R.id.recyclerViewOptionImages)).getAdapter().getItemCount());
    }

    @Test
    public void resultsShowEachExamsMarksBySubjectAndTheChart() {
        TestData.seed("center/NOORUL", "{" + STUDENT + "'exam': {'result': {'s1': {'r1': {'title': 'Unit test 1', 'description': 'Chapters 1-3',"
                + " 'date': 1775001600000, 'maxmarks': 50, 'scores': {'p1': 40, 'p2': 99000}, 'attachment': {'Report card': 'https://files.example/report.pdf?alt=media'}}}}}}");
        UserResultActivity activity = Robolectric.buildActivity(UserResultActivity.class).setup().get();
        TestData.idle();
        View row = ((RecyclerView) activity.findViewById(R.id.recyclerView)).getChildAt(0);
        assertEquals("Unit test 1", text(row, R.id.textViewPostTitle));
        ViewGroup marks = row.findViewById(R.id.linearLayoutMarksContainer);
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < marks.getChildCount(); i++)
            lines.add(text(marks.getChildAt(i), R.id.textViewSubject) + " " + text(marks.getChildAt(i), R.id.textViewMarks));
        // p1's 40 shows as 40/50, while p2's 99000, which is above maxmarks 50, shows as 0/50.
        assertEquals("[Mathematics 40/50, Physics 0/50]", lines.toString());
        List<String> bars = new ArrayList<>();
        for (IBarDataSet set : ((BarData) ((BarChart) row.findViewById(R.id.horizontalBarChart)).getData()).getDataSets())
            bars.add(((BarDataSet) set).getLabel() + " " + (int) ((BarDataSet) set).getEntries().get(0).getY());
        // The first bar set is Max Marks at maxmarks, followed by one set per subject in p1, p2
        // order.
        assertEquals("[Max Marks 50, Mathematics 40, Physics 0]", bars.toString());
        assertEquals(View.GONE, row.findViewById(R.id.linearLayoutChartView).getVisibility());

        // the attachment's download is queued (a folder that isn't a standard one throws)
        row.findViewById(R.id.imageButtonDownloadAttachment).performClick();
        ShadowDownloadManager downloads = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
        // The shadow records requests instead of downloading anything, so this checks only that
        // one request was queued.
        assertEquals(1, downloads.getRequestCount());

        // After the switch, the first row is looked up again following idle, and its marks and
        // chart visibility are checked in swapped form.
        activity.onOptionsItemSelected(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_switch_view));
        TestData.idle();
        row = ((RecyclerView) activity.findViewById(R.id.recyclerView)).getChildAt(0);
        assertEquals(View.GONE, row.findViewById(R.id.linearLayoutMarksView).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.linearLayoutChartView).getVisibility());
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The answer row of question n (from 0), scrolled into view. */
    private static View question(RecyclerView list, int n) {
        // Scrolling and idling first gives row n a bound holder; findViewHolderForAdapterPosition
        // returns null for a position that has not been laid out.
        list.scrollToPosition(n);
        TestData.idle();
        return list.findViewHolderForAdapterPosition(n).itemView;
    }
}
