/*
 * A small AWT window evaluates arithmetic as the user types. Each change in the input area runs
 * evaluate, which splits the text on newlines and commas and evaluates each piece with exp4j. It
 * writes the comma-joined results or error messages into a read-only field below. A piece written
 * as name=expr stores its result as a variable for later pieces in the same pass, and the variable
 * map is rebuilt on each call. Enter and loss of focus also evaluate, and evaluate needs main to
 * have created input and output first.
 */
package util;

import de.congrace.exp4j.Calculable;
import de.congrace.exp4j.CustomOperator;
import de.congrace.exp4j.ExpressionBuilder;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.EmptyStackException;
import java.util.LinkedHashMap;

import javax.swing.ImageIcon;

public class Calculator {
    public static final String TEXT_SUBMIT = "text-submit";
    public static final String INSERT_BREAK = "insert-break";

    // Postfix '#': reads the decimal digits of an integer operand as a hexadecimal number
    private static final CustomOperator hexadecimal = new CustomOperator("#", true, 0x9, 1) {
        @Override
        protected double applyOperation(double[] values) {
            // Fractional operands are rejected, e.g. 2.5 % 1 is 0.5.
            if (values[0] % 1 != 0) {
                throw new IllegalArgumentException("Hex number must be integer");
            }
            // The operand's decimal digits are re-read as base 16, so 10# gives 16 and 1f cannot
            // be written; the long cast limits the operand to the long range.
            return Long.valueOf(String.valueOf((long) values[0]), 16);
        }
    };

    /**
     * Set once by main and read by evaluate on every keystroke, focus loss and Enter.
     */
    static TextArea input;
    static TextField output;

    public static void main(String[] args) {
        final Frame frame = new Frame("Calc");

        frame.setIconImage(new ImageIcon(
                ClassLoader.getSystemResource("icon.png")
        ).getImage());

        // Closing the window disposes it, which fires windowClosed, which ends the JVM.
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                frame.dispose();
            }

            public void windowClosed(WindowEvent e) {
                System.out.println("System exit");
                System.exit(0);
            }
        });

        Panel panel = new Panel();
        panel.setLayout(new GridBagLayout());

        input = new TextArea(9, 64);

        // The dispatcher sees every key event in the application before the focused component, and
        // returning true consumes it. Escape exits on any event type, including key release.
        KeyboardFocusManager.getCurrentKeyboardFocusManager().
                addKeyEventDispatcher(new KeyEventDispatcher() {
                    @Override
                    public boolean dispatchKeyEvent(KeyEvent e) {
                        if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                            System.exit(0);
                            return true;
                        } else if (e.getKeyCode() == KeyEvent.VK_ENTER && !e.isShiftDown() && e.getID() == KeyEvent.KEY_PRESSED) {
                            submit();
                            return true;
                        } else if (e.getKeyCode() == KeyEvent.VK_ENTER && e.getID() == KeyEvent.KEY_PRESSED) {
                            input.insert("\n", input.getCaretPosition());
                            return true;
                        }
                        return false;
                    }
                });

        input.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent event) {
                submit();
            }
        });

        input.addTextListener(new TextListener() {
            @Override
            public void textValueChanged(TextEvent e) {
                evaluate();
            }
        });
        output = new TextField(64);
        output.setEditable(false);

        // With gridx fixed at 0 and gridy left relative, the output field is placed below the
        // input area in one column, and both stretch with the window.
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridx = 0;
        constraints.fill = GridBagConstraints.BOTH;
        constraints.weightx = 1.0;
        constraints.weighty = 1.0;

        panel.add(input, constraints);
        panel.add(output, constraints);

        frame.add(panel);
        frame.pack();

        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
    }
    /**
     * Enter and focus loss route through here and currently do the same as a text change.
     */
    protected static void submit() {
        evaluate();
    }
    protected  static void evaluate() {
        // Built fresh each call, so variables never outlive one evaluation and deleted lines drop
        // their names.
        LinkedHashMap<String, Double> constants =
                new LinkedHashMap<String, Double>();
        constants.put("pi", Math.PI);
        constants.put("e", Math.E);
        String preexp = input.getText();
        preexp = preexp.replaceAll("\r", "");
        // For "a=2, a*3" the pieces are "a=2" and " a*3". The first stores a as 2.0, the second
        // gives 6.0, so the output is "2.0, 6.0".
        String[] exprs = preexp.split("\n|,");
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        double result;
        String name;
        for (String expr : exprs) {
            name = null;
            // Remembers the builder length so the generic catch can tell whether this piece
            // already wrote its separator.
            int length = sb.length();
            try {
                // Only the first '=' splits name from expression, and the name must be a Java
                // identifier.
                int equalsPos = expr.indexOf('=');
                if (equalsPos >= 0) {
                    name = expr.substring(0, equalsPos).trim();
                    if (name.isEmpty()) {
                        throw new IllegalArgumentException("Invalid name: \"" + name + "\"");
                    }
                    if (!Character.isJavaIdentifierStart(name.charAt(0))) {
                        throw new IllegalArgumentException("Invalid name: \"" + name + "\"");
                    }
                    for (int i=1; i<name.length(); i++) {
                        if (!Character.isJavaIdentifierPart(name.charAt(i))) {
                            throw new IllegalArgumentException("Invalid name: \"" + name + "\"");
                        }
                    }
                    expr = expr.substring(equalsPos + 1);
                }
                expr = expr.trim();
                // A blank piece prints nothing, and "x=" with nothing after it removes x from the
                // map.
                if (expr.isEmpty()) {
                    if (name != null) {
                        constants.remove(name);
                    }
                    continue;
                }
                // The separator goes out before building, so later failures in this piece need not
                // add one.
                if (!first) {
                    sb.append(", ");
                }
                ExpressionBuilder builder = new ExpressionBuilder(expr);
                builder.withVariables(constants);
                builder.withOperation(hexadecimal);
                Calculable calculable = builder.build();
                result = calculable.calculate();
                sb.append(String.valueOf(result));
                first = false;
                // Only successful results are stored, so a failing assignment leaves any earlier
                // value of that name in place.
                if (name != null) {
                    constants.put(name, result);
                }
            }
            catch (EmptyStackException e) {
                sb.append("Missing operand(s)");
                first = false;
            }
            catch (Exception e) {
                // An invalid name is thrown before the separator is written, so it gets it here.
                if (!first && sb.length() == length) {
                    sb.append(", ");
                }
                sb.append(e.getMessage());
                first = false;
            }
        }
        // Still true only when every piece was blank or an empty assignment.
        if (first) {
            sb.append("Expression is empty.");
        }
        output.setText(sb.toString());
    }
}
