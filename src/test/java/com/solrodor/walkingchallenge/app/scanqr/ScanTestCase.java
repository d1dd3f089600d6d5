/*
 * Shared setup for the scan tests. picture renders text as a QR image in JPEG. login registers Ann
 * at the backend for WALK and signs her in through the REST session. openScanScreen logs in,
 * stores the theme's input mode, grants camera and storage permissions, then builds
 * ScanQRActivity. Tests seed the event WALK before logging in, since the user is added with an
 * attendance at it.
 */
package com.solrodor.walkingchallenge.app.scanqr;

import android.Manifest;
import android.support.v4.app.FragmentActivity;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.solrodor.AppTestCase;
import com.solrodor.model.ModelManager;
import com.solrodor.model.Theme;
import com.solrodor.model.User;
import com.solrodor.model.rest.LoginRequest;
import com.solrodor.services.ThemeService;
import com.solrodor.walkingchallenge.app.LoginCallback;

import org.robolectric.Robolectric;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import static org.robolectric.Shadows.shadowOf;

/** Ann logs in with an attendance at the event "WALK", whose ticket codes a test seeds first. */
public abstract class ScanTestCase extends AppTestCase {

    protected static final String EMAIL = "ann@example.com";

    /** A JPEG of the QR code of text, or of a white page when text is null. */
    protected static byte[] picture(String text) throws Exception {
        // The matrix has the image's size, so each matrix cell maps to exactly one pixel.
        BitMatrix code = text == null ? null : new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
        BufferedImage image = new BufferedImage(240, 240, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 240; x++) {
            for (int y = 0; y < 240; y++) {
                // Set cells become black (0); all other pixels, and every pixel when there is no
                // code, become white.
                image.setRGB(x, y, code != null && code.get(x, y) ? 0 : 0xFFFFFF);
            }
        }
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", jpeg);
        return jpeg.toByteArray();
    }

    protected void login() throws Exception {
        backend.addUser(EMAIL, "secret", "Ann", null, "WALK");
        User login = new User();
        login.setEmail(EMAIL);
        login.setPassword("secret");
        // A bare activity on which the login callback can start its next screen.
        FragmentActivity loginScreen = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ModelManager.getInstance(app).getRest().getRestSession().login(new LoginRequest(login), new LoginCallback(loginScreen, null));
        // Login completes asynchronously, and the callback starting another activity marks its
        // end.
        waitFor(() -> shadowOf(loginScreen).getNextStartedActivity() != null);
    }

    protected ScanQRActivity openScanScreen(boolean textInput) throws Exception {
        login();
        Theme theme = new ThemeService(app).getCurrentTheme();
        theme.setScanUsesTextInput(textInput);
        // Saved before the screen is built, so the setting is in the store when ScanQRActivity
        // starts.
        ModelManager.getInstance(app).getModel().getThemeDao().createOrUpdate(theme);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return Robolectric.buildActivity(ScanQRActivity.class).setup().get();
    }
}
