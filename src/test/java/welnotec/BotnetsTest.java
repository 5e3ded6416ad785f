/*
 * Starts the Botnets application on the bundled issue file and checks two of its status labels.
 * The expected texts come from reading the same resource. Labels are found by walking every open
 * JFrame whose content pane is a Botnets and collecting each JFastLabel's text. The test polls
 * until both labels appear.
 */
package welnotec;

import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;

import org.junit.Test;

import prefuse.data.Table;
import prefuse.data.io.DelimitedTextTableReader;
import prefuse.util.ui.JFastLabel;

public class BotnetsTest {

    /**
     * Depth-first walk that keeps JFastLabel texts and recurses into any other Container, so
     * nested panels are searched too.
     */
    private static void labels(Component c, List<String> texts) {
        if (c instanceof JFastLabel) {
            texts.add(((JFastLabel) c).getText());
        } else if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                labels(child, texts);
            }
        }
    }

    private static List<String> labels() {
        List<String> texts = new ArrayList<String>();
        for (Frame f : Frame.getFrames()) {
            if (f instanceof JFrame && ((JFrame) f).getContentPane() instanceof Botnets) {
                labels(f, texts);
            }
        }
        return texts;
    }

    @Test
    public void mapShowsTheBundledIssues() throws Exception {
        Table src = new DelimitedTextTableReader().readTable("/all_issues");
        // The timestamp index's maximum gives the row with the newest issue, whose text is then
        // read back.
        String newest = src.getString(src.index("timestamp").maximum(), "timestamp");
        String count = src.getRowCount() + " Issues Currently Displayed";
        // The label is expected to print the parsed Date with its default toString, not the file's
        // original text.
        String clock = "Latest Issue Timestamp: "
                + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(newest);

        Botnets.main(new String[0]);
        List<String> texts = labels();
        // The feed fills the labels from other threads, so this re-reads them up to 300 times at
        // 200 ms (about a minute) until both match.
        for (int i = 0; i < 300 && !(texts.contains(count) && texts.contains(clock)); i++) {
            Thread.sleep(200);
            texts = labels();
        }
        // The collected label texts serve as the failure message, showing what was actually
        // displayed.
        assertTrue(texts.toString(), texts.contains(count));
        assertTrue(texts.toString(), texts.contains(clock));
    }
}
