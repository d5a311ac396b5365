package com.selvero.xyxpos.core.print.execute;

import com.selvero.xyxpos.core.print.model.PrinterHardwareSpec;
import com.selvero.xyxpos.core.print.request.PrintRequest;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.text.Charsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class EscPosPrintRenderer {

    public static final Charset legacyGbkCharset;

    /** The marker CorePrinterTestRequestFactory puts before a test ticket's JSON (title, lines). */
    public static final String TEST_TICKET_PREFIX = "__printer_test_ticket__:";

    static {
        Object obj;
        try {
            // forName throws when GBK is unsupported, and wrapping the failure keeps this static
            // initializer from throwing.
            obj = Charset.forName("GBK");
        } catch (Throwable th) {
            obj = ResultKt.createFailure(th);
        }
        Charset charset = Charsets.UTF_8;
        // Falls back to UTF-8 when GBK is unavailable.
        legacyGbkCharset = (Charset) (obj instanceof Result.Failure ? charset : obj);
    }

    /**
     * One copy of the request as ESC/POS bytes: initialise, the receipt's default font, the test
     * ticket's title centred in bold, then the payload's lines (a String split at line breaks, or
     * a List's items), a feed, and a cut when the receipt printer has a cutter.
     */
    public static byte[] render(PrintRequest request, PrinterHardwareSpec hardware) throws JSONException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{27, 64}, 0, 2);
        PrinterHardwareSpec.Receipt receipt = hardware instanceof PrinterHardwareSpec.Receipt ? (PrinterHardwareSpec.Receipt) hardware : null;
        if (receipt != null) {
            switch (receipt.getDefaultFont()) {
                case SMALL:
                    // ESC M 1: the smaller font B.
                    out.write(new byte[]{27, 77, 1}, 0, 3);
                    break;
                case LARGE:
                    // GS ! 0x11: double width and height.
                    out.write(new byte[]{29, 33, 17}, 0, 3);
                    break;
                default:
                    break;
            }
        }
        Object payload = request.getPayload();
        List<String> lines = new ArrayList<>();
        if (payload instanceof String && ((String) payload).startsWith(TEST_TICKET_PREFIX)) {
            JSONObject ticket = new JSONObject(((String) payload).substring(TEST_TICKET_PREFIX.length()));
            out.write(new byte[]{27, 97, 1, 27, 69, 1}, 0, 6);
            writeLine(out, ticket.optString("title"));
            out.write(new byte[]{27, 69, 0, 27, 97, 0}, 0, 6);
            JSONArray ticketLines = ticket.optJSONArray("lines");
            for (int i = 0; ticketLines != null && i < ticketLines.length(); i++) {
                lines.add(ticketLines.optString(i));
            }
        } else if (payload instanceof String) {
            lines.addAll(Arrays.asList(((String) payload).split("\r?\n", -1)));
        } else if (payload instanceof List) {
            for (Object line : (List<?>) payload) {
                lines.add(line == null ? "" : line.toString());
            }
        }
        for (String line : lines) {
            writeLine(out, line);
        }
        // ESC d 3: feed three lines so the last one clears the cutter.
        out.write(new byte[]{27, 100, 3}, 0, 3);
        if (receipt != null && receipt.getSupportsCut()) {
            // GS V 66 0: feed to the cutter and cut.
            out.write(new byte[]{29, 86, 66, 0}, 0, 4);
        }
        return out.toByteArray();
    }

    private static void writeLine(ByteArrayOutputStream out, String line) {
        byte[] bytes = line.getBytes(legacyGbkCharset);
        out.write(bytes, 0, bytes.length);
        out.write(10);
    }
}
