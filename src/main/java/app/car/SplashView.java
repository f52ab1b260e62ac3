/*
 * Draws an animated splash screen that removes itself. onDraw computes everything from the
 * milliseconds since its first frame: a radial background, three drifting glows, a sliding logo
 * with moving light streaks, a fading title and subtitle, and a progress bar. It then schedules
 * the next frame. After 2600 ms the view fades out over 450 ms and detaches from its parent. The
 * background gradient comes from onSizeChanged, and fillPaint is reused for every fill, so each
 * step resets whatever shader or alpha it changes.
 */
package app.car;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import java.util.Locale;

import com.obtevan.kalaamscar.R;

import app.car.ui.TouchListener;
import app.util.MathUtil;

public final class SplashView extends View {
    public static volatile boolean shown;

    public final String label = "Car";
    public final Bitmap logo;
    public final float density;
    public final Paint fillPaint;
    public final Paint strokePaint;
    public final Paint titlePaint;
    public final Paint subtitlePaint;
    public final RectF bounds;

    public long startTime;
    public long finishTime;
    public RadialGradient backgroundGradient;

    public SplashView(Context context) {
        super(context);
        Bitmap bmp = null;
        try {
            // If the decode fails, logo stays null, and onDraw then sizes the layout with a 0.38
            // aspect placeholder.
            bmp = BitmapFactory.decodeResource(getResources(), R.drawable.splash_car);
        } catch (Throwable t) {
            bmp = null;
        }
        logo = bmp;
        density = getResources().getDisplayMetrics().density;
        // This paint is shared by every fill in onDraw.
        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
        stroke.setStyle(Paint.Style.STROKE);
        strokePaint = stroke;

        Paint title = new Paint(Paint.ANTI_ALIAS_FLAG);
        title.setColor(-1);
        title.setTextAlign(Paint.Align.CENTER);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setLetterSpacing(0.02F);
        titlePaint = title;

        Paint subtitle = new Paint(Paint.ANTI_ALIAS_FLAG);
        subtitle.setColor(-14249);
        subtitle.setTextAlign(Paint.Align.CENTER);
        subtitle.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        subtitle.setLetterSpacing(0.45F);
        subtitlePaint = subtitle;

        bounds = new RectF();
        setClickable(true);
        setOnTouchListener(new TouchListener(this, 1));
    }

    /**
     * Rises fast at first and then slows over 0..1. For example, t=0.5 gives 1-0.125=0.875.
     */
    public static float easeOutCubic(float t) {
        float u = 1.0F - t;
        return 1.0F - u * u * u;
    }

    public final void drawGlow(Canvas canvas, float cx, float cy, float radius, int color) {
        if (radius <= 0.0F || Color.alpha(color) == 0) return;
        Paint fp = fillPaint;
        // Masking with 0xFFFFFF keeps the RGB but zeroes the alpha, so the glow fades from the
        // full colour at the centre to transparent at the rim.
        fp.setShader(new RadialGradient(cx, cy, radius, color, color & 0xFFFFFF, Shader.TileMode.CLAMP));
        canvas.drawCircle(cx, cy, radius, fp);
        fp.setShader(null);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        long uptime = SystemClock.uptimeMillis();
        if (startTime == 0L) startTime = uptime;
        float elapsed = (uptime - startTime);
        // Timeline: the logo enters over 900 ms, the title starts at 450 ms, the subtitle at 750
        // ms, and the bar is full at 2600 ms. At that point finishTime starts the 450 ms fade.
        if (finishTime == 0L && elapsed >= 2600.0F) finishTime = uptime;
        float fadeOutFactor = (finishTime == 0L) ? 0.0F : MathUtil.clampFloat((uptime - finishTime) / 450.0F, 0.0F, 1.0F);

        if (fadeOutFactor >= 1.0F) {
            ViewParent parent = getParent();
            ViewGroup group = parent instanceof ViewGroup ? (ViewGroup) parent : null;
            // Once fully faded, the view detaches itself. This return skips
            // postInvalidateOnAnimation, so no further frames are requested.
            if (group != null) group.removeView(this);
            return;
        }
        setAlpha(1.0F - easeOutCubic(fadeOutFactor));

        float width = getWidth();
        float height = getHeight();
        float base = Math.min(width, height);
        Paint fp = fillPaint;
        fp.setShader(backgroundGradient);
        canvas.drawRect(0.0F, 0.0F, width, height, fp);
        fp.setShader(null);

        float t = elapsed / 1000.0F;
        // Each glow drifts on its own slow sine path around a fixed fraction of the view, so the
        // three never move in step.
        float glowCx1 = width * (0.22F + 0.06F * (float) Math.sin(t * 0.9F));
        float glowCy1 = height * (0.28F + 0.05F * (float) Math.sin(t * 0.7F + 1.0F));
        drawGlow(canvas, glowCx1, glowCy1, base * 0.55F, 855696800);

        float glowCx2 = width * (0.8F + 0.05F * (float) Math.sin(t * 0.8F + 2.0F));
        float glowCy2 = height * (0.7F + 0.06F * (float) Math.sin(t * 0.6F));
        drawGlow(canvas, glowCx2, glowCy2, base * 0.6F, 706603446);

        float glowCx3 = width * (0.65F + 0.07F * (float) Math.sin(t * 0.5F + 4.0F));
        float glowCy3 = height * (0.18F + 0.04F * (float) Math.sin(t * 0.9F + 3.0F));
        drawGlow(canvas, glowCx3, glowCy3, base * 0.4F, 536856663);

        float centerX = width / 2.0F;
        boolean portrait = height > width;
        // In portrait the logo uses 90% of the width. In landscape it is capped at 62% of width or
        // 1.25 times the short side, whichever is smaller.
        float logoW = portrait ? width * 0.9F : Math.min(width * 0.62F, base * 1.25F);
        Bitmap bmp = logo;
        float logoH;
        if (bmp != null) {
            logoH = logoW * bmp.getHeight() / bmp.getWidth();
        } else {
            logoH = 0.38F * logoW;
        }

        float entryFactor = easeOutCubic(MathUtil.clampFloat(elapsed / 900.0F, 0.0F, 1.0F));
        // The logo slides in from the left. For example, in landscape with width 1000 it starts
        // 750 px left of its final place, and the offset shrinks to 0 by 900 ms.
        float slideX = (portrait ? width * 0.12F : width * 0.75F) * (1.0F - entryFactor);
        float logoLeft = centerX - logoW / 2.0F - slideX;
        float logoTop = height * 0.42F - logoH / 2.0F;

        float ledCenterY = logoTop + logoH * 0.93F;
        float ledRadius = logoW * 0.55F;
        int ledAlpha = (int) (90.0F * entryFactor);
        drawGlow(canvas, centerX, ledCenterY, ledRadius, Color.argb(ledAlpha, 0, 229, 160));

        Paint strokeP = strokePaint;
        strokeP.setStrokeCap(Paint.Cap.ROUND);
        int row = 0;
        while (true) {
            if (row >= 7) break;
            float rowY = logoTop + logoH * (0.18F + 0.11F * (float) row);
            // Each of the 7 streaks cycles its progress from 0 to 1, staggered by 0.37 per row.
            // Speed starts at the full rate during entry and settles at 0.35 of it afterwards.
            float progress = (elapsed * (0.35F + 0.65F * (1.0F - entryFactor)) / 900.0F + 0.37F * (float) row) % 1.0F;
            int rowSpan = row % 3;
            float segLen = logoW * (0.25F + 0.12F * (float) rowSpan);
            float lead = logoW * 0.08F;
            float segX = logoLeft + lead - progress * logoW * 0.7F;
            strokeP.setStrokeWidth((2.0F + (float) (row % 2)) * density);
            // Alpha fades in over the first 300 ms and drops to zero as progress nears 1, which
            // hides the wrap back to the start.
            float rowAlpha = Math.min(1.0F, elapsed / 300.0F) * ((1.0F - progress) * 160.0F);
            // Rows 2 and 5 (rowSpan 2) get the alternate colour and the longest segment.
            strokeP.setColor(Color.argb((int) rowAlpha,
                    rowSpan == 2 ? 255 : 128,
                    rowSpan == 2 ? 200 : 255,
                    rowSpan == 2 ? 87 : 216));
            canvas.drawLine(segX - segLen, rowY, segX, rowY, strokeP);
            row++;
        }

        RectF rect = bounds;
        if (bmp != null) {
            rect.set(logoLeft, logoTop, logoLeft + logoW, logoTop + logoH);
            // Only portrait fades the bitmap in; landscape relies on the slide alone. Alpha is
            // reset to 255 afterwards because fillPaint is shared.
            if (portrait) fp.setAlpha((int) (255.0F * entryFactor));
            canvas.drawBitmap(bmp, null, rect, fp);
            fp.setAlpha(255);
        }

        float titleFactor = easeOutCubic(MathUtil.clampFloat((elapsed - 450.0F) / 700.0F, 0.0F, 1.0F));
        Paint title = titlePaint;
        title.setTextSize(base * (portrait ? 0.11F : 0.085F));
        title.setAlpha((int) (255.0F * titleFactor));
        float titleSlide = (1.0F - titleFactor) * 30.0F * density;
        // The title sits 1.25 text sizes below the logo's bottom edge and rises 30 dp into place
        // as it fades in.
        float titleY = titleSlide + (title.getTextSize() * 1.25F + (logoTop + logoH));
        title.setShader(new LinearGradient(centerX - base * 0.3F, 0.0F, centerX + base * 0.3F, 0.0F,
                -1, -4589878, Shader.TileMode.CLAMP));
        canvas.drawText("myCarConnect", centerX, titleY, title);

        float subtitleFactor = easeOutCubic(MathUtil.clampFloat((elapsed - 750.0F) / 700.0F, 0.0F, 1.0F));
        Paint sub = subtitlePaint;
        sub.setTextSize(base * (portrait ? 0.048F : 0.038F));
        sub.setAlpha((int) (255.0F * subtitleFactor));
        float subY = (1.0F - subtitleFactor) * 20.0F * density + (sub.getTextSize() * 2.1F + titleY);
        String upper = label.toUpperCase(Locale.ROOT);
        canvas.drawText(upper, centerX + sub.getTextSize() * 0.22F, subY, sub);

        float barW = base * (portrait ? 0.6F : 0.42F);
        float barY = portrait ? height * 0.86F : height - base * 0.09F;
        // The bar reaches full width at 2600 ms, the same moment finishTime is set.
        float barT = MathUtil.clampFloat(elapsed / 2600.0F, 0.0F, 1.0F);
        fp.setColor(587202559);
        rect.set(centerX - barW / 2.0F, barY, centerX + barW / 2.0F, barY + 3.0F * density);
        canvas.drawRoundRect(rect, 2.0F * density, 2.0F * density, fp);
        fp.setShader(new LinearGradient(centerX - barW / 2.0F, 0.0F, centerX + barW / 2.0F, 0.0F,
                -16718432, -14249, Shader.TileMode.CLAMP));
        // The track is drawn first at full width. The gradient fill is then limited to the eased
        // fraction by shortening rect.
        rect.right = rect.left + barW * easeOutCubic(barT);
        canvas.drawRoundRect(rect, 2.0F * density, 2.0F * density, fp);
        fp.setShader(null);
        fp.setColor(-1);

        // Requests the next frame, which keeps the animation running until the view removes
        // itself.
        postInvalidateOnAnimation();
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        backgroundGradient = new RadialGradient(
                (float) w / 2.0F, (float) h * 0.42F,
                (float) Math.max(w, h) * 0.75F,
                new int[]{-15840700, -16242132, -16512755},
                new float[]{0.0F, 0.45F, 1.0F},
                Shader.TileMode.CLAMP
        );
    }
}
