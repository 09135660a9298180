/*
 * Tests a calculator window by starting it once in this JVM and driving its input and output areas
 * through the AWT event queue. The window, the areas and any stored names stay shared across all
 * tests. Each change is made on the event thread, and an empty event-thread task is then awaited
 * before the output is read, so listeners have finished first. Tests that end the program run it
 * in a child JVM so this JVM and its window stay alive.
 */
package util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

public class CalculatorTest {
    private static Frame frame;

    @BeforeClass
    public static void start() throws Exception {
        Calculator.main(new String[0]);
        // Takes the first frame; the tests expect the window just opened to be that frame.
        frame = Frame.getFrames()[0];
    }

    // Sets the input on the event queue and waits for its text listener to evaluate it.
    private static String calculate(final String text) throws Exception {
        EventQueue.invokeAndWait(new Runnable() {
            @Override
            public void run() {
                Calculator.input.setText(text);
            }
        });
        return output();
    }

    /**
     * An empty task queued behind earlier events returns only after those events, including
     * listener work, have run.
     */
    private static String output() throws Exception {
        EventQueue.invokeAndWait(new Runnable() {
            @Override
            public void run() {
            }
        });
        return Calculator.output.getText();
    }

    private static void press(final int modifiers) throws Exception {
        EventQueue.invokeAndWait(new Runnable() {
            @Override
            public void run() {
                // Sends a key press straight to the input area, so no real keyboard or focus is
                // needed.
                Calculator.input.dispatchEvent(new KeyEvent(Calculator.input, KeyEvent.KEY_PRESSED,
                        System.currentTimeMillis(), modifiers, KeyEvent.VK_ENTER, '\n'));
            }
        });
    }

    private static Process java(String mainClass) throws Exception {
        // Starts the same Java executable with this test's class path, so the child finds the
        // calculator and test classes.
        return new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator
                + "java", "-cp", System.getProperty("java.class.path"), mainClass).start();
    }

    // Run as a child process by closingTheWindowEndsTheProgram: opens the program, then closes its
    // window as the window manager's close button does.
    public static void main(String[] args) {
        Calculator.main(args);
        for (Frame f : Frame.getFrames()) {
            Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(
                    new WindowEvent(f, WindowEvent.WINDOW_CLOSING));
        }
    }

    @Test
    public void mainOpensTheWindow() {
        assertEquals("Calc", frame.getTitle());
        assertTrue(frame.isVisible());
        assertNotNull(frame.getIconImage());
        assertTrue(Calculator.input.isShowing());
        assertFalse(Calculator.output.isEditable());
    }

    @Test
    public void evaluatesSeveralExpressions() throws Exception {
        // A comma and a line break both separate expressions, and each result is joined with ", ".
        assertEquals("3.0, 6.283185307179586, 2.718281828459045", calculate("1+2, pi*2\ne"));
    }

    @Test
    public void namedValues() throws Exception {
        assertEquals("2.0, 6.0", calculate("x=2, x*3"));
        // An assignment with nothing after "=" prints nothing and leaves x unknown for the next
        // expression.
        assertEquals("2.0, Unable to parse character 'x' at position 1 in expression 'x'", calculate("x=2, x=, x"));
        // A failed assignment reports its error and keeps the earlier value 3.
        assertEquals("3.0, Missing operand(s), 3.0", calculate("y=3, y=2+, y"));
    }

    @Test
    public void hexadecimalOperator() throws Exception {
        assertEquals("16.0", calculate("10#"));
        // The digits are read as hexadecimal: 0x3000000000 is 3 × 16^9 = 206158430208, beyond the
        // int range.
        assertEquals("2.06158430208E11", calculate("3000000000#"));
        assertEquals("Hex number must be integer", calculate("2.5#"));
    }

    @Test
    public void errorMessages() throws Exception {
        assertEquals("Missing operand(s)", calculate("2+"));
        assertEquals("Invalid name: \"1x\"", calculate("1x=3"));
        assertEquals("4.0, Invalid name: \"1x\", 5.0", calculate("4, 1x=, 5"));
        // Empty entries and an empty assignment add nothing to the output.
        assertEquals("4.0, 2.0", calculate("4, , x=2, x="));
        assertEquals("Expression is empty.", calculate(" "));
    }

    @Test
    public void enterAndFocusLossSubmit() throws Exception {
        calculate("6*7");
        // Clearing the output shows that the later key press evaluated the input again.
        Calculator.output.setText("");
        press(0);
        assertEquals("42.0", output());
        Calculator.output.setText("");
        // Passing null works only if the listener never reads the event.
        Calculator.input.getFocusListeners()[0].focusLost(null);
        assertEquals("42.0", output());
    }

    @Test
    public void shiftEnterBreaksTheLine() throws Exception {
        calculate("a=2");
        // Position 3 is the end of "a=2".
        Calculator.input.setCaretPosition(3);
        press(InputEvent.SHIFT_DOWN_MASK);
        // Runs off the event thread; output() then waits for the text listener.
        Calculator.input.insert("a*3", Calculator.input.getCaretPosition());
        assertEquals("2.0, 6.0", output());
    }

    @Test
    public void escapeEndsTheProgram() throws Exception {
        Process process = java("util.Calculator");
        // Hides this JVM's window so the click at the screen centre can reach the child's window.
        frame.setVisible(false);
        try {
            Robot robot = new Robot();
            robot.mouseMove(Toolkit.getDefaultToolkit().getScreenSize().width / 2,
                    Toolkit.getDefaultToolkit().getScreenSize().height / 2);
            // Clicks and presses Escape up to 40 times, waiting up to 500 ms each, because the
            // child's window may not have appeared yet.
            for (int i = 0; i < 40 && process.isAlive(); i++) {
                robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
                robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
                robot.keyPress(KeyEvent.VK_ESCAPE);
                robot.keyRelease(KeyEvent.VK_ESCAPE);
                process.waitFor(500, TimeUnit.MILLISECONDS);
            }
            assertFalse(process.isAlive());
            assertEquals(0, process.exitValue());
        } finally {
            // Kills the child if it is still running and shows this window again for the other
            // tests.
            process.destroyForcibly();
            frame.setVisible(true);
        }
    }

    @Test
    public void closingTheWindowEndsTheProgram() throws Exception {
        Process process = java("util.CalculatorTest");
        assertTrue(process.waitFor(20, TimeUnit.SECONDS));
        assertEquals(0, process.exitValue());
        // The child must print exactly "System exit", after trimming, on standard output.
        assertEquals("System exit", new String(process.getInputStream().readAllBytes()).trim());
    }
}
