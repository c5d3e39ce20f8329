/*
 * Computes a point's value from a formula over other points of the same project and shows it in a
 * single-line text field. The constructor reads the formula and display settings from a stream.
 * init compiles the formula into a flat list of stack-machine instructions, and a compile failure
 * leaves code null. show, and each onDep call, run that list on a stack of doubles, reading the
 * values of referenced points through numberFromPoint. The result is then formatted according to
 * accuracy, or "#REF#" or "#ERR#" is shown instead. When both the point and the project allow
 * editing, text typed into the field is stored back as a string value.
 */
package com.quanolix.android.project;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.text.method.SingleLineTransformationMethod;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.quanolix.android.Environment;
import com.quanolix.android.InternationalDigitsKeyListener;
import com.quanolix.android.MFCInputStream;
import com.quanolix.android.MFCOutputStream;
import com.quanolix.android.Value;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;

public class MathPoint extends Point implements TextWatcher {
    private String expression = "";
    /**
     * When false, and the project is not read-only as well, the view accepts typed digits and
     * afterTextChanged stores them.
     */
    private boolean readOnly = true;
    /**
     * Width passed to getInlineWidth for the field. A value of 0 or less adds the field without a
     * minimum width or margin.
     */
    private int size = 5;
    /**
     * -1 formats with 0 to 10 fraction digits, -2 formats as hexadecimal, and 0 or more fixes the
     * number of fraction digits. Streams older than version 13 keep -1.
     */
    private int accuracy = -1;

    /**
     * Recursive-descent compiler that does all its work in the constructor. Each precedence level
     * calls the next tighter level first, so operands are emitted before their operator, giving
     * postfix order for evaluate.
     */
    private class ExpressionCompiler {
        private final String expression;
        private final int length;
        private int position;
        private String[] functions;
        private ArrayList<Instruction> code;

        /**
         * Throws on a syntax error or an unknown point name. In that case the caller receives no
         * instructions at all.
         */
        public ExpressionCompiler(String expression) throws Exception{
            this.expression = expression;
            this.length = expression.length();
            this.position = 0;
            this.code = new ArrayList<>();
            // The index of a name plus _FUNCTION_START is its opcode, so this order must match
            // ABS..FRND. For example, "abs" at index 0 maps to 100 and "frnd" at index 19 maps to
            // 119.
            this.functions = new String[] { "abs", "sqrt", "log", "ln", "exp", "sin", "cos", "tan",
                   "asin", "acos", "atan", "sinh", "cosh", "tanh", "deg2rad", "rad2deg", "inv",
                   "int", "irnd", "frnd" };
            // Blocks until compilation on the helper thread has finished, and rethrows its failure
            // here.
            new CompilerThread();

        }

        public Instruction[] getCode() {
            return code.toArray(new Instruction[code.size()]);
        }

        private void skipWhitespace() {
            while (position < length && Character.isWhitespace(expression.charAt(position)))
                position++;
        }

        /**
         * Skips whitespace, which advances position, even when peek is true. Apart from that, peek
         * only tests for a match without consuming it. Returns false when fewer characters remain
         * than the item has.
         */
        private boolean parseMatch(CharSequence item, boolean peek) {
            skipWhitespace();
            int pos = position;
            int len = item.length();
            if (length - position < len)
                return false;
            for (int i = 0; i < len; i++) {
                char c1 = expression.charAt(pos);
                char c2 = item.charAt(i);
                if (c1 != c2)
                    return false;
                pos++;
            }
            if (!peek)
                position = pos;
            return true;
        }

        /**
         * The first character may be a digit, because isJavaIdentifierPart accepts digits. Dots
         * are accepted after the first character, so "a.b" is read as one identifier. Returns null
         * without consuming anything except leading whitespace.
         */
        private String parseIdentifier() {
            skipWhitespace();
            if (position >= length)
                return null;
            int pos = position;
            if (!Character.isJavaIdentifierPart(expression.charAt(pos)))
                return null;
            do {
                pos++;
                if (pos >= length)
                    break;
                char c = expression.charAt(pos);
                if (Character.isJavaIdentifierPart(c) || c == '.')
                    continue;
                break;
            } while (true);
            String id = expression.substring(position, pos);
            position = pos;

            return id;
        }

        /**
         * Returns NaN to mean "no constant here" and advances position only on success. A run of
         * digits, dots and commas that is immediately followed by an identifier-start character is
         * rejected. This means "2x" is then read whole by parseIdentifier.
         */
        private double parseConstant() {
            skipWhitespace();
            if (position >= length)
                return Double.NaN;
            int pos = position;
            char c = expression.charAt(pos);
            if (!((c >= '0' && c <= '9') || c == '.' || c == ','))
                return Double.NaN;
            do {
                pos++;
                if (pos >= length)
                    break;
                c = expression.charAt(pos);
                if ((c >= '0' && c <= '9') || c == '.' || c == ',')
                    continue;
                if (Character.isJavaIdentifierStart(c))
                    return Double.NaN;
                break;
            } while (true);
            String constant = expression.substring(position, pos);
            double value = Double.NaN;
            try {
                value = Environment.stringToDouble(constant);
                position = pos;
            } catch (Exception e) {
                value = Double.NaN;
            }

            return value;
        }

        private void emit(int op) {
            code.add(new Instruction(op));
        }

        /**
         * The address is stored as 0 here. The returned index is passed to link later to fill it
         * in.
         */
        private int emit(int op, int addr) {
            code.add(new AddressInstruction(op, 0));
            return code.size() - 1;
        }

        /**
         * Points the jump at the index the next emitted instruction will take, that is, just past
         * everything emitted so far.
         */
        private void link(int instruction) {
            ((AddressInstruction)code.get(instruction)).address = code.size();
        }

        private void compileExpression() throws Exception {
            compileIfThenElse();
        }

        //    if-then-else
        //    logOR
        //    logAND
        //    EQ
        //    NE
        //    LE
        //    GE
        //    LT
        //    GT
        //    -
        //    +
        //    MOD
        //    /
        //    *
        //    ^
        //    ! -
        //    ( )


        private void compileIfThenElse() throws Exception {
            // For "x>0?1:2" the output is: 0 var x, 1 const 0, 2 GREATER, 3 JUMP_IF_FALSE, 4 const
            // 1, 5 JUMP, 6 const 2. jump1 is linked to 6 and jump2 to 7, the end of the code.
            compileOr();
            while (parseMatch("?", false)) {
                int jump1 = emit(Instruction.JUMP_IF_FALSE, 0);
                compileExpression();
                int jump2 = emit(Instruction.JUMP, 0);
                link(jump1);
                // The false branch is compiled only after jump1 is linked, so that jump1 lands on
                // its first instruction.
                if (!parseMatch(":", false))
                    throw new Exception("Expected: ':'");
                compileExpression();
                link(jump2);
            }
        }

        private void compileOr() throws Exception {
            compileAnd();
            while (parseMatch("|", false)) {
                compileAnd();
                emit(Instruction.OR);
            }
        }

        private void compileAnd() throws Exception {
            compileEqual();
            while (parseMatch("&", false)) {
                compileEqual();
                emit(Instruction.AND);
            }
        }

        private void compileEqual() throws Exception {
            compileNotEqual();
            while (parseMatch("=", false)) {
                compileNotEqual();
                emit(Instruction.EQUAL);
            }
        }

        private void compileNotEqual() throws Exception {
            compileLessEqual();
            while (parseMatch("!=", false)) {
                compileLessEqual();
                emit(Instruction.NOT_EQUAL);
            }
        }

        private void compileLessEqual() throws Exception {
            compileGreaterEqual();
            while (parseMatch("<=", false)) {
                compileGreaterEqual();
                emit(Instruction.LESS_EQUAL);
            }
        }

        private void compileGreaterEqual() throws Exception {
            compileLess();
            while (parseMatch(">=", false)) {
                compileLess();
                emit(Instruction.GREATER_EQUAL);
            }
        }

        private void compileLess() throws Exception {
            compileGreater();
            // Peeking for "<=" stops this level from taking the '<' of "<=". That case returns to
            // compileLessEqual, which consumes both characters.
            while (!parseMatch("<=", true) && parseMatch("<", false)) {
                compileGreater();
                emit(Instruction.LESS);
            }
        }

        private void compileGreater() throws Exception {
            compileSubtract();
            // Same guard as in compileLess, so ">=" is left for compileGreaterEqual.
            while (!parseMatch(">=", true) && parseMatch(">", false)) {
                compileSubtract();
                emit(Instruction.GREATER);
            }
        }

        /**
         * Subtraction and addition group from the left, so a-b+c compiles as (a-b)+c. For example,
         * 10-2+3 gives 11.
         */
        private void compileSubtract() throws Exception {
            compileAdd();
            while (parseMatch("-", false)) {
                compileModulus();
                emit(Instruction.SUBTRACT);
                // Without this inner loop, a '+' that follows a subtraction would not be consumed
                // at this level, and "10-2+3" would stop after 10-2.
                while (parseMatch("+", false)) {
                    compileModulus();
                    emit(Instruction.ADD);
                }
            }
        }

        private void compileAdd() throws Exception {
            compileModulus();
            while (parseMatch("+", false)) {
                compileModulus();
                emit(Instruction.ADD);
            }
        }

        private void compileModulus() throws Exception {
            compileDivision();
            while (parseMatch("%", false)) {
                compileDivision();
                emit(Instruction.MODULUS);
            }
        }

        /**
         * Division and multiplication group from the left in the same way, so a/b*c compiles as
         * (a/b)*c.
         */
        private void compileDivision() throws Exception {
            compileMultiplication();
            while (parseMatch("/", false)) {
                compilePower();
                emit(Instruction.DIVIDE);
                // Lets a '*' after a division apply to the quotient, so "8/2*4" gives 16.
                while (parseMatch("*", false)) {
                    compilePower();
                    emit(Instruction.MULTIPLY);
                }
            }
        }

        private void compileMultiplication() throws Exception {
            compilePower();
            while (parseMatch("*", false)) {
                compilePower();
                emit(Instruction.MULTIPLY);
            }
        }

        /**
         * Powers group from the left, so 2^3^2 is (2^3)^2 = 64. Because the sign is attached in
         * compileModifiers, -2^2 is (-2)^2 = 4.
         */
        private void compilePower() throws Exception {
            compileModifiers();
            while (parseMatch("^", false)) {
                compileModifiers();
                emit(Instruction.POWER);
            }
        }

        /**
         * '!' is recognised only before '-'. So "!-x" negates and then inverts, while "-!x" fails
         * with "Expected: identifier". Both operators are emitted after the operand's code, so
         * they act on its value.
         */
        private void compileModifiers() throws Exception {
            boolean logicalNOT = parseMatch("!", false);
            boolean negative = parseMatch("-", false);
            compileOperand();
            if (negative)
                emit(Instruction.NEGATE);
            if (logicalNOT)
                emit(Instruction.INVERT);
        }

        /**
         * Tries a parenthesised expression, then a number, then an identifier, in that order. For
         * example, "12" becomes a constant and is never looked up as a point.
         */
        private void compileOperand() throws Exception {
            if (parseMatch("(", false)) {
                compileExpression();
                if (!parseMatch(")", false))
                    throw new Exception("Expected: )");
                return;
            }
            double constant = parseConstant();
            if (!Double.isNaN(constant)) {
                code.add(new ConstantInstruction(constant));
                return;
            }
            String variable = parseIdentifier();
            if (variable == null)
                throw new Exception("Expected: identifier");
            String lower = variable.toLowerCase();
            // "e" and "pi" are matched ignoring case and win over any point with those names.
            if (lower.equals("e")) {
                code.add(new ConstantInstruction((float)Math.E));
                return;
            }
            if (lower.equals("pi")) {
                code.add(new ConstantInstruction((float)Math.PI));
                return;
            }
            int fun = -1;
            for (int i = 0; i < functions.length; i++) {
                if (functions[i].equals(lower)) {
                    fun = i;
                    break;
                }
            }
            if (fun >= 0) {
                if (!parseMatch("(", false))
                    throw new Exception("Expected: (");
                compileExpression();
                if (!parseMatch(")", false))
                    throw new Exception("Expected: )");
                // Converts the table index into its opcode. The argument's code was emitted first,
                // so the function pops it.
                fun += Instruction._FUNCTION_START;
                emit(fun);
                return;
            }
            // Point names are looked up with their case as written, unlike function names.
            Point point = project.findPoint(variable);
            if (point == null)
                throw new Exception("Unknown point: " + variable);
            // Registers this point through addDep on each referenced point. A reference to itself
            // is not registered. Registration happens during compilation, so it also occurs for
            // formulas that later fail to compile.
            if (point != MathPoint.this)
                point.addDep(MathPoint.this);
            code.add(new VariableInstruction(point));
        }

        private class CompilerThread implements Runnable {
            private Exception exception;
            public CompilerThread() throws Exception {
                // Each parenthesis level goes through 18 nested compile calls, from
                // compileExpression down to compileOperand. The thread asks for a 131072-byte
                // stack for that recursion. join makes the caller wait, so compilation is still
                // synchronous.
                final Thread t = new Thread(Thread.currentThread().getThreadGroup(), this, "ExpressionCompiler", 131072L);
                t.start();
                t.join();
                // join makes the exception written in run visible here. The failure is rethrown on
                // the calling thread.
                if (exception != null)
                    throw exception;
            }
            @Override
            public void run() {
                try {
                    compileExpression();
                } catch (Exception e) {
                    exception = e;
                }
            }
        }
    }

    /**
     * Null while no view exists, so setValue updates the text only when a view is shown.
     */
    private EditText control = null;
    /**
     * Null until init compiles successfully. onDep shows "#REF#" while it is null.
     */
    private Instruction[] code = null;

    /**
     * evaluate dispatches by range: 0..13 pop two operands, 100..121 pop one, and the rest are
     * handled one by one. A new opcode must therefore fall in the matching range.
     */
    private class Instruction {
        public static final int POWER = 0;          // x ^ y
        public static final int MULTIPLY = 1;       // x * y
        public static final int DIVIDE = 2;         // x / y
        public static final int MODULUS = 3;        // x % y
        public static final int ADD = 4;            // x + y
        public static final int SUBTRACT = 5;       // x - y
        public static final int GREATER = 6;        // x > y
        public static final int LESS = 7;           // x < y
        public static final int GREATER_EQUAL = 8;  // x >= y
        public static final int LESS_EQUAL = 9;     // x <= y
        public static final int NOT_EQUAL = 10;     // x != y
        public static final int EQUAL = 11;         // x = y
        public static final int AND = 12;           // x & y
        public static final int OR = 13;            // x | y
        public static final int _OP_START = POWER;  // 0
        public static final int _OP_END = OR;       // 13

        public static final int ABS = 100;          // abs(x)
        public static final int SQRT = 101;         // sqrt(x)
        public static final int LOG = 102;          // log(x)
        public static final int LN = 103;           // ln(x)
        public static final int EXP = 104;          // exp(x)
        public static final int SIN = 105;          // sin(x)
        public static final int COS = 106;          // cos(x)
        public static final int TAN = 107;          // tan(x)
        public static final int ASIN = 108;         // asin(x)
        public static final int ACOS = 109;         // acos(x)
        public static final int ATAN = 110;         // atan(x)
        public static final int SINH = 111;         // sinh(x)
        public static final int COSH = 112;         // cosh(x)
        public static final int TANH = 113;         // tanh(x)
        public static final int DEG2RAD = 114;      // deg2rad(x)
        public static final int RAD2DEG = 115;      // rad2deg(x)
        public static final int INV = 116;          // inv(x)
        public static final int INT = 117;          // int(x)
        public static final int IRND = 118;         // irnd(x)
        public static final int FRND = 119;         // frnd(x)
        public static final int NEGATE = 120;       // -x
        public static final int INVERT = 121;       // !x
        public static final int _FUNCTION_START = ABS;      // 100
        public static final int _FUNCTION_END = INVERT;     // 121

        public static final int CONSTANT = 300;     // const(x)
        public static final int VARIABLE = 301;     // var(x)
        public static final int JUMP = 202;         // -- jmp x
        public static final int JUMP_IF_FALSE = 203;// -- jfalse x

        public int op;

        public Instruction(int x) {
            this.op = x;
        }
    }

    private class ConstantInstruction extends Instruction {
        public double value;

        public ConstantInstruction(double x) {
            super(CONSTANT);
            value = x;
        }
    }

    private class VariableInstruction extends Instruction {
        public Point source;

        public VariableInstruction(Point v) {
            super(VARIABLE);
            source = v;
        }
    }

    /**
     * address is the index of the next instruction to run when the jump is taken. It may equal the
     * code length, which ends evaluation.
     */
    private class AddressInstruction extends Instruction {
        public int address;

        public AddressInstruction(int x, int addr) {
            super(x);
            address = addr;
        }
    }

    /**
     * Reads the fields in a fixed order after Point's own fields. accuracy is present only from
     * version 13 on.
     */
    public MathPoint(Project project, MFCInputStream stream) throws Exception {
        super(project, stream);
        expression = stream.readString();
        readOnly = stream.readBool();
        size = stream.readInt();
        if (project.version >= 13)
            accuracy = stream.readInt();
        // Streams older than version 21 store a fifth of the width, so a stored 4 becomes 20.
        if (project.version < 21)
            size *= 5;
    }

    @Override
    public void init() {
        super.init();
        try {
            // Any compile exception is swallowed here and becomes code null, which onDep later
            // reports as "#REF#".
            ExpressionCompiler c = new ExpressionCompiler(expression);
            code = c.getCode();
        } catch (Exception e) {
            code = null;
        }
    }

    @Override
    public void show() {
        super.show();
        // Computes the initial value. onDep does not use its source argument.
        onDep(null);
    }

    @Override
    public View createView(Context context) {
        super.createView(context, size > 0);
        control = new AppCompatEditText(context);
        control.setTransformationMethod(new SingleLineTransformationMethod());
        control.setGravity(Gravity.RIGHT);
        control.setMaxLines(1);
        control.setLines(1);

        // Text selection is enabled only on API level 11 or above.
        if (Build.VERSION.SDK_INT >= 11)
            control.setTextIsSelectable(true);
        // Editing needs both this point and the project to be writable. Otherwise removing the key
        // listener keeps the field from accepting typed input.
        if (!readOnly && !project.readOnly) {
            InternationalDigitsKeyListener numeric = new InternationalDigitsKeyListener(true, true);
            control.setFilters(new InputFilter[] { numeric });
            control.setKeyListener(numeric);
        } else {
            control.setKeyListener(null);
        }
        if (size > 0) {
            control.setMinimumWidth(getInlineWidth(size));
            LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            ip.leftMargin = dpi(8);
            view.addView(control, ip);
        } else {
            view.addView(control);
        }
        // The text is set before the watcher is attached, so filling in the current value does not
        // call afterTextChanged.
        control.setText(value.toString());
        if (control.getKeyListener() != null)
            control.addTextChangedListener(this);
        return view;
    }

    @Override
    public void destroyView() {
        super.destroyView();
        control = null;
    }

    @Override
    public void setValue(Value newValue) {
        // The text is rewritten only when setValueInternal returns true.
        if (setValueInternal(newValue))
            if (control != null)
                control.setText(newValue.toString());
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Stores the raw text through setValueInternal rather than setValue, so the field is not
        // rewritten while the user types in it.
        if (!readOnly) {
            String text = control.getText().toString();
            setValueInternal(Value.String(text));
        }
    }

    @Override
    public void onDep(Point source) {
        // A formula that failed to compile shows "#REF#". A failure during evaluation shows
        // "#ERR#".
        if (code == null) {
            setValue("#REF#");
            return;
        }
        double result;
        try {
            result = evaluate();
        } catch (Exception e) {
            setValue("#ERR#");
            return;
        }
        // The result is truncated to int before conversion. For example, 255.9 becomes "ff", and
        // -1 becomes "ffffffff".
        if (accuracy == -2) {
            setValue(Integer.toHexString((int)result));
            return;
        }
        // Uses the default locale's number format, so the decimal separator follows the device.
        // With accuracy 2, 3.14159 gives "3.14".
        NumberFormat nf = NumberFormat.getInstance();
        nf.setGroupingUsed(false);
        if (accuracy >= 0) {
            nf.setMinimumFractionDigits(accuracy);
            nf.setMaximumFractionDigits(accuracy);
        } else {
            nf.setMinimumFractionDigits(0);
            nf.setMaximumFractionDigits(10);
        }

        setValue(nf.format(result));
    }

    @Override
    public boolean hasEmptyOrZeroValue() {
        // "#REF#", "#ERR#" and a null string all count as empty. So does a numeric string equal to
        // zero, such as "0,00".
        String s = value.getString();
        if (s==null) return true;
        if (s.equalsIgnoreCase("#REF#")) return true;
        if (s.equalsIgnoreCase("#ERR#")) return true;
        if (value.is(Value.Type.String) && Environment.isNumeric(s))
            try {
                if (Double.valueOf(Environment.stringToDouble(s)) == 0)
                    return true;
            } catch (ParseException ignore) {}
        return value.isEmptyOrZero();
    }

    /**
     * Runs the postfix code on a stack of doubles, where pos is the next free slot.
     */
    private double evaluate() throws Exception {
        final int STACK_SIZE = 256;

        // More than 256 pending values throw ArrayIndexOutOfBoundsException, which onDep reports
        // as "#ERR#".
        double [] stack = new double[STACK_SIZE];
        int pos = 0;
        int pc;
        for (pc = 0; pc < code.length; pc++) {
            Instruction ins = code[pc];
            int op = ins.op;
            if (op >= Instruction._OP_START && op <= Instruction._OP_END) {
                // binary operator
                if (pos < 2)
                    throw new Exception("Stack fault");
                // The right operand was pushed last, so it is popped first.
                double y = stack[--pos];
                double x = stack[--pos];
                double result = 0;
                switch (op) {
                    case Instruction.POWER:
                        result = Math.pow(x, y);
                        break;
                    case Instruction.MULTIPLY:
                        result = x * y;
                        break;
                    case Instruction.DIVIDE:
                        result = x / y;
                        break;
                    case Instruction.MODULUS:
                        // This is an IEEE remainder, not Java's %. For example, 7 % 4 is 7 -
                        // 4*round(1.75) = -1.
                        result = Math.IEEEremainder(x, y);
                        break;
                    case Instruction.ADD:
                        result = x + y;
                        break;
                    case Instruction.SUBTRACT:
                        result = x - y;
                        break;
                    case Instruction.GREATER:
                        result = (x > y ? 1 : 0);
                        break;
                    case Instruction.LESS:
                        result = (x < y ? 1 : 0);
                        break;
                    case Instruction.GREATER_EQUAL:
                        result = (x >= y ? 1 : 0);
                        break;
                    case Instruction.LESS_EQUAL:
                        result = (x <= y ? 1 : 0);
                        break;
                    case Instruction.NOT_EQUAL:
                        result = (x != y ? 1 : 0);
                        break;
                    case Instruction.EQUAL:
                        result = (x == y ? 1 : 0);
                        break;
                    case Instruction.AND:
                        // Any nonzero value counts as true. Both operands have already been
                        // evaluated, so there is no short-circuiting.
                        result = (x != 0 && y != 0 ? 1 : 0);
                        break;
                    case Instruction.OR:
                        result = (x == 0 && y == 0 ? 0 : 1);
                        break;
                    default:
                        throw new Exception("Unknown expression opcode");
                }
                stack[pos++] = result;
            } else if (op >= Instruction._FUNCTION_START && op <= Instruction._FUNCTION_END) {
                // unary operator
                if (pos < 1)
                    throw new Exception("Stack fault");
                double x = stack[--pos];
                double result = 0;
                switch (op) {
                    case Instruction.ABS:
                        result = Math.abs(x);
                        break;
                    case Instruction.SQRT:
                        result = Math.sqrt(x);
                        break;
                    case Instruction.LOG:
                        result = Math.log10(x);
                        break;
                    case Instruction.LN:
                        result = Math.log(x);
                        break;
                    case Instruction.EXP:
                        result = Math.exp(x);
                        break;
                    case Instruction.SIN:
                        result = Math.sin(x);
                        break;
                    case Instruction.COS:
                        result = Math.cos(x);
                        break;
                    case Instruction.TAN:
                        result = Math.tan(x);
                        break;
                    case Instruction.ASIN:
                        result = Math.asin(x);
                        break;
                    case Instruction.ACOS:
                        result = Math.acos(x);
                        break;
                    case Instruction.ATAN:
                        result = Math.atan(x);
                        break;
                    case Instruction.SINH:
                        result = Math.sinh(x);
                        break;
                    case Instruction.COSH:
                        result = Math.cosh(x);
                        break;
                    case Instruction.TANH:
                        result = Math.tanh(x);
                        break;
                    case Instruction.DEG2RAD:
                        result = x * (Math.PI / 180);
                        break;
                    case Instruction.RAD2DEG:
                        result = x * (180 / Math.PI);
                        break;
                    case Instruction.INV:
                        result = 1 / x;
                        break;
                    case Instruction.INT:
                        // Rounds toward negative infinity, so int(-2.5) is -3.
                        result = Math.floor(x);
                        break;
                    case Instruction.IRND:
                    case Instruction.FRND:
                        result = generateRandom(x, op == Instruction.FRND);
                        break;
                    case Instruction.NEGATE:
                        result = -x;
                        break;
                    case Instruction.INVERT:
                        result = (x == 0 ? 1 : 0);
                        break;
                    default:
                        throw new Exception("Unknown expression opcode");
                }
                stack[pos++] = result;
            } else {
                switch (op) {
                    case Instruction.CONSTANT:
                        stack[pos++] = ((ConstantInstruction)ins).value;
                        break;
                    case Instruction.VARIABLE:
                        stack[pos++] = numberFromPoint(((VariableInstruction)ins).source);
                        break;
                    case Instruction.JUMP_IF_FALSE:
                        if (pos == 0)
                            throw new Exception("Stack fault");
                        // The loop's pc++ follows, which is why the stored address is reduced by
                        // one.
                        if (stack[--pos] == 0)
                            pc = ((AddressInstruction)ins).address - 1;
                        break;
                    case Instruction.JUMP:
                        pc = ((AddressInstruction)ins).address - 1;
                        break;
                    default:
                        throw new Exception("Unknown expression opcode");
                }
            }
        }
        // A well-formed expression leaves exactly one value on the stack.
        if (pos != 1)
            throw new Exception("Stack fault");

        return stack[0];
    }

    private static String stringToNumber(String value, NumberFormat numberFormat1, NumberFormat numberFormat2) {
        numberFormat1.setMinimumFractionDigits(2);
        numberFormat2.setMinimumFractionDigits(2);
        try {
            double n = numberFormat1.parse(value).doubleValue();
            value = String.valueOf(new BigDecimal(n));
        } catch (ParseException e) {
            try {
                double n = numberFormat2.parse(value).doubleValue();
                value = String.valueOf(new BigDecimal(n));
            } catch (ParseException ee) {
            }
        }
        return value;
    }

    /**
     * Converts a point's value to a double. Empty values and any type not listed give 0. An
     * unparsable plain string throws, which ends the evaluation.
     */
    private static double numberFromPoint(IPoint source) throws Exception {
        Value v = source.value();
        double result = 0;
        switch (v.type()) {
            case Empty:
                result = 0;
                break;
            case Byte:
                result = v.getByte();
                break;
            case Short:
                result = v.getShort();
                break;
            case Int:
                result = v.getInt();
                break;
            case Float:
                result = v.getFloat();
                break;
            case Bool:
                result = (v.getBool() ? 1 : 0);
                break;
            case String:
                String s = v.getString();
                if (s.length() == 0) {
                    result = 0;
                    break;
                }

                // If the source point provides its own numeric value, use it and ignore the string
                if (source instanceof IMathPointDoubleValue) {
                    result = ((IMathPointDoubleValue)source).getMathValue();
                    break;
                }

                // Values separated by semicolons are summed, and parts that fail to parse are
                // skipped. For example, "1;2;x" gives 3.
                if (s.contains(";")) {
                    result = 0;
                    String[] decompileArr = s.split(";");
                    for (String decomp : decompileArr) {
                        try {
                            result += Environment.stringToDouble(decomp.trim());
                        } catch (Exception e) {
                        }
                    }
                } else {
                    result = Environment.stringToDouble(s);
                }
        }
        return result;
    }

    /**
     * The seed depends only on the session GUID (when a session exists) and this point's name. So
     * the same point in the same session gets the same number on every evaluation. If hashing
     * fails, the seed stays 0.
     */
    private double generateRandom(double v, boolean floating) throws Exception {
        int seed = 0;
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA1");
            if (project.session != null) {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                MFCOutputStream out = new MFCOutputStream(buf);
                out.writeUUID(project.session.guid);
                out.flush();
                sha.update(buf.toByteArray());
                out.close();
            }
            sha.update(Charset.forName("UTF-16LE").encode(name).array());
            final byte[] digest = sha.digest();
            // The first four digest bytes are combined little-endian into a signed int.
            seed = digest[0] & 0x000000FF | (digest[1] << 8) & 0x0000FF00
                    | (digest[2] << 16) & 0x00FF0000 | (digest[3] << 24) & 0xFF000000;
        } catch (Exception ignoredException) {

        }
        if (floating) {
            // Treats the seed as unsigned and scales it by v. For example, seed 0x80000000 with v
            // = 10 gives about 5.0.
            return v * ((seed & 0xFFFFFFFFL) / ((double)0xFFFFFFFFL));
        } else {
            // v is truncated toward zero, so irnd(5.9) uses 5 as its range.
            final int mod = (int)v;
            if (mod < 0)
                throw new Exception("IRND range is negative");
            // Java's % keeps the seed's sign, so for mod 5 the result lies between -4 and 4.
            return mod == 0 ? 0 : seed % mod;
        }
    }
}
