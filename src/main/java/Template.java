/*
 * Fills a pattern's "%1" to "%9" placeholders with arguments supplied in order through the
 * chainable addArgument. The result is written into a caller's StringBuffer or, through toString,
 * into one shared static buffer. reverseDigitRuns is a separate helper that reverses each run of
 * digits.
 */
import java.util.Vector;

public final class Template
{

    public static final Template of(String pattern)
    {
        return new Template(pattern);
    }

    public Template(String pattern)
    {
        arguments = new Vector();
        this.pattern = pattern;
    }

    public final Template addArgument(String argument)
    {
        arguments.addElement(argument);
        return this;
    }

    // Replaces "%%" with '%' and "%1".."%9" with the matching argument.
    public final void appendTo(StringBuffer result)
    {
        // Copies the text up to each '%', handles the character after it, then resumes two places
        // on. "Hit %1 for %2" with arguments "rat" and "5" gives "Hit rat for 5". A '%' as the
        // pattern's last character makes charAt throw.
        for(int index = 0; index >= 0;)
        {
            int sequenceStart = pattern.indexOf('%', index);
            if(sequenceStart < 0)
            {
                result.append(pattern.substring(index));
                index = -1;
            } else
            {
                result.append(pattern.substring(index, sequenceStart));
                char command = pattern.charAt(sequenceStart + 1);
                appendArgument(command, result);
                index = sequenceStart + 2;
                if(index >= pattern.length())
                    index = -1;
            }
        }

    }

    public final String toString()
    {
        // Every call reuses the shared buffer. StringBuffer.toString returns a new String, so a
        // returned result stays valid after later calls.
        sharedBuffer.setLength(0);
        appendTo(sharedBuffer);
        return sharedBuffer.toString();
    }

    private void appendArgument(char command, StringBuffer result)
    {
        switch(command)
        {
        case 37: // '%'
            result.append('%');
            return;

        case 49: // '1'
        case 50: // '2'
        case 51: // '3'
        case 52: // '4'
        case 53: // '5'
        case 54: // '6'
        case 55: // '7'
        case 56: // '8'
        case 57: // '9'
            // '1' maps to element 0. A digit above the number of added arguments makes elementAt
            // throw, and a character outside this switch, as in "%x", writes nothing.
            int argumentIndex = command - 49;
            String argument = (String)arguments.elementAt(argumentIndex);
            result.append(argument);
            return;
        }
    }

    /**
     * Reverses each maximal run of digits and keeps other characters where they are: "ab123c45"
     * gives "ab321c54".
     */
    public static String reverseDigitRuns(String source)
    {
        StringBuffer output = new StringBuffer();
        StringBuffer digitRun = new StringBuffer();
        for(int i = 0; i < source.length(); i++)
        {
            char c = source.charAt(i);
            if(Character.isDigit(c))
            {
                digitRun.append(c);
            } else
            {
                if(digitRun.length() > 0)
                {
                    digitRun.reverse();
                    output.append(digitRun);
                    digitRun.setLength(0);
                }
                output.append(c);
            }
        }

        if(digitRun.length() > 0)
        {
            digitRun.reverse();
            output.append(digitRun);
        }
        return output.toString();
    }

    private static final StringBuffer sharedBuffer;
    private final String pattern;
    private final Vector arguments;

    static 
    {
        sharedBuffer = new StringBuffer(128);
    }
}
