/*
 * Draws the app's line icons as vector shapes on a Canvas, so they stay sharp at any size without
 * image assets. Glyph is a Drawable that picks its drawing code by an integer key. It draws on a
 * 24×24 design grid that is scaled uniformly to the smaller side of its bounds and centred. The
 * keys ending in _ON draw filled versions of their outline counterparts. view, button and
 * buttonSoft wrap a Glyph in a square ImageView; the button forms add padding, a ripple background
 * and click and focus handling.
 */
package com.branevio.watr;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * أيقونات خطية مرسومة على Canvas.
 * رسم ناعم بحواف مستديرة، بلا أصول صور، فتبقى الدقة سليمة على كل الأحجام.
 */
final class Icons {

  // مفاتيح الأيقونات
  static final int PLAY = 1;
  /**
   * The keys are plain distinct ints read only by Glyph.draw's switch; a key with no case draws
   * nothing.
   */
  static final int PAUSE = 2;
  static final int NEXT = 3;
  static final int PREV = 4;
  static final int SEARCH = 5;
  static final int HEART = 6;
  static final int HEART_ON = 7;
  static final int FOLDER = 8;
  static final int SETTINGS = 9;
  static final int LIST = 10;
  static final int DOTS = 11;
  static final int BACK = 12;
  static final int PLUS = 13;
  static final int SHUFFLE = 14;
  static final int REPEAT = 15;
  static final int TIMER = 16;
  static final int CLOSE = 17;
  static final int DOWNLOAD = 18;
  static final int VIDEO = 19;
  static final int MUSIC = 20;
  static final int HOME = 21;
  static final int LIBRARY = 22;
  static final int CHECK = 23;
  static final int SORT = 24;
  static final int QUEUE = 25;
  static final int HOME_ON = 26;
  static final int LIBRARY_ON = 27;
  static final int LIST_ON = 28;
  static final int SETTINGS_ON = 29;

  /**
   * stroke and fill share one colour, and setAlpha and setColorFilter apply to both, so outline
   * and filled parts always match.
   */
  static final class Glyph extends Drawable {
    private final int id;
    private final Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);

    Glyph(Context context, int id, int color) {
      this.id = id;
      stroke.setStyle(Paint.Style.STROKE);
      // The width is in grid units and scales with the icon: at 48 px bounds, s = 2 and lines are
      // 4 px wide.
      stroke.setStrokeWidth(2f);
      stroke.setStrokeCap(Paint.Cap.ROUND);
      stroke.setStrokeJoin(Paint.Join.ROUND);
      stroke.setColor(color);
      fill.setStyle(Paint.Style.FILL);
      fill.setColor(color);
    }

    @Override
    public void draw(Canvas canvas) {
      Rect b = getBounds();
      // Example: bounds of 60×40 give s = 40/24 ≈ 1.667, so the grid fills the 40 px height and is
      // centred across the 60 px width.
      float s = Math.min(b.width(), b.height()) / 24f;
      // The save taken here is undone by restoreToCount at the end, so this translate and scale do
      // not carry over to later drawing on the same canvas.
      int save = canvas.save();
      // The shift is bounds centre minus 12·s, which puts grid point (12,12) on the centre of the
      // bounds once the scale applies.
      canvas.translate(b.exactCenterX() - s * 12f, b.exactCenterY() - s * 12f);
      canvas.scale(s, s);
      // One Path is shared by all cases; cases that build more than one shape reset it between
      // uses.
      Path p = new Path();
      switch (id) {
        case PLAY:
          p.moveTo(8f, 5f); p.lineTo(19f, 12f); p.lineTo(8f, 19f); p.close();
          canvas.drawPath(p, fill);
          break;
        case PAUSE:
          canvas.drawRoundRect(new RectF(8f, 5f, 11f, 19f), 1.4f, 1.4f, fill);
          canvas.drawRoundRect(new RectF(14f, 5f, 17f, 19f), 1.4f, 1.4f, fill);
          break;
        case NEXT:
          p.moveTo(7f, 5f); p.lineTo(16f, 12f); p.lineTo(7f, 19f); p.close();
          canvas.drawPath(p, fill);
          // A thin bar just past the triangle's tip at x=16 makes the skip-forward mark; PREV
          // mirrors it on the left.
          canvas.drawRoundRect(new RectF(16.6f, 5f, 19f, 19f), 1.2f, 1.2f, fill);
          break;
        case PREV:
          p.moveTo(17f, 5f); p.lineTo(8f, 12f); p.lineTo(17f, 19f); p.close();
          canvas.drawPath(p, fill);
          canvas.drawRoundRect(new RectF(5f, 5f, 7.4f, 19f), 1.2f, 1.2f, fill);
          break;
        case SEARCH:
          canvas.drawCircle(11f, 11f, 6.4f, stroke);
          canvas.drawLine(15.8f, 15.8f, 20f, 20f, stroke);
          break;
        case HEART:
        case HEART_ON:
          // Both heart keys share one outline; only the paint differs, fill for HEART_ON and
          // stroke for HEART.
          heart(canvas, p, id == HEART_ON);
          break;
        case FOLDER:
          p.moveTo(3.5f, 8f); p.lineTo(3.5f, 6.5f); p.quadTo(3.5f, 5f, 5f, 5f);
          p.lineTo(9.5f, 5f); p.lineTo(11.5f, 7.5f); p.lineTo(19f, 7.5f);
          p.quadTo(20.5f, 7.5f, 20.5f, 9f); p.lineTo(20.5f, 17.5f);
          p.quadTo(20.5f, 19f, 19f, 19f); p.lineTo(5f, 19f); p.quadTo(3.5f, 19f, 3.5f, 17.5f); p.close();
          canvas.drawPath(p, stroke);
          break;
        case SETTINGS:
          // ترس: قلب دائري وثمانية أسنان قصيرة
          canvas.drawCircle(12f, 12f, 3.4f, stroke);
          // Eight teeth 45° apart run from radius 6.2 to 8.6 around (12,12); e.g. i=0 gives the
          // segment (18.2,12)–(20.6,12).
          for (int i = 0; i < 8; i++) {
            double a = i * Math.PI / 4d;
            float x1 = (float) (Math.cos(a) * 6.2 + 12.0), y1 = (float) (Math.sin(a) * 6.2 + 12.0);
            float x2 = (float) (Math.cos(a) * 8.6 + 12.0), y2 = (float) (Math.sin(a) * 8.6 + 12.0);
            canvas.drawLine(x1, y1, x2, y2, stroke);
          }
          break;
        case LIST:
          canvas.drawCircle(5f, 7f, 1.3f, fill); canvas.drawCircle(5f, 12f, 1.3f, fill); canvas.drawCircle(5f, 17f, 1.3f, fill);
          canvas.drawLine(9.5f, 7f, 20f, 7f, stroke);
          canvas.drawLine(9.5f, 12f, 20f, 12f, stroke);
          canvas.drawLine(9.5f, 17f, 20f, 17f, stroke);
          break;
        case DOTS:
          canvas.drawCircle(5.5f, 12f, 1.7f, fill); canvas.drawCircle(12f, 12f, 1.7f, fill); canvas.drawCircle(18.5f, 12f, 1.7f, fill);
          break;
        case BACK:
          canvas.drawLine(14.5f, 5f, 7.5f, 12f, stroke); canvas.drawLine(7.5f, 12f, 14.5f, 19f, stroke);
          break;
        case PLUS:
          canvas.drawLine(12f, 5f, 12f, 19f, stroke); canvas.drawLine(5f, 12f, 19f, 12f, stroke);
          break;
        case SHUFFLE:
          canvas.drawLine(4f, 7f, 8f, 7f, stroke);
          p.moveTo(4f, 17f); p.lineTo(8f, 17f); p.quadTo(13f, 17f, 17f, 7f);
          canvas.drawPath(p, stroke);
          canvas.drawLine(4f, 7f, 8f, 7f, stroke);
          p.reset(); p.moveTo(13f, 7f); p.lineTo(17f, 7f); canvas.drawPath(p, stroke);
          // Both arrowheads point right, with their tips at the right ends of the two crossing
          // strokes.
          arrow(canvas, 17f, 7f, 0); arrow(canvas, 17f, 17f, 0);
          canvas.drawLine(13f, 17f, 15f, 17f, stroke);
          p.reset(); p.moveTo(8f, 7f); p.quadTo(13f, 7f, 17f, 17f); canvas.drawPath(p, stroke);
          break;
        case REPEAT:
          // A stroked rounded rectangle forms the loop, and the two short lines below it meet at
          // (11.5,5.6) as a chevron on its top edge.
          p.addRoundRect(new RectF(4f, 6f, 20f, 18f), 4f, 4f, Path.Direction.CW);
          canvas.drawPath(p, stroke);
          canvas.drawLine(8.5f, 2.6f, 11.5f, 5.6f, stroke); canvas.drawLine(8.5f, 8.6f, 11.5f, 5.6f, stroke);
          break;
        case TIMER:
          // The dial is centred low at y=13.5, leaving room above it for the bar at y=3.2.
          canvas.drawCircle(12f, 13.5f, 7.2f, stroke);
          canvas.drawLine(12f, 13.5f, 12f, 9.5f, stroke);
          canvas.drawLine(12f, 13.5f, 15f, 13.5f, stroke);
          canvas.drawLine(9.5f, 3.2f, 14.5f, 3.2f, stroke);
          break;
        case CLOSE:
          canvas.drawLine(6f, 6f, 18f, 18f, stroke); canvas.drawLine(18f, 6f, 6f, 18f, stroke);
          break;
        case DOWNLOAD:
          canvas.drawLine(12f, 4f, 12f, 15f, stroke);
          canvas.drawLine(7.5f, 11f, 12f, 15.5f, stroke); canvas.drawLine(16.5f, 11f, 12f, 15.5f, stroke);
          p.reset(); p.moveTo(5f, 19.5f); p.lineTo(19f, 19.5f); canvas.drawPath(p, stroke);
          break;
        case VIDEO:
          p.addRoundRect(new RectF(3f, 6f, 16f, 18f), 3f, 3f, Path.Direction.CW);
          canvas.drawPath(p, stroke);
          // A filled trapezoid to the right of the body forms the lens; p is reset first because
          // it still holds the rounded rectangle.
          p.reset(); p.moveTo(17.5f, 11f); p.lineTo(21f, 8.5f); p.lineTo(21f, 15.5f); p.lineTo(17.5f, 13f); p.close();
          canvas.drawPath(p, fill);
          break;
        case MUSIC:
          // Two filled note heads, each with a stem rising from its right edge, joined by a
          // slanted beam from (10.6,6.5) to (20.1,4.5).
          canvas.drawCircle(7.5f, 17.5f, 3.1f, fill);
          canvas.drawCircle(17f, 15.5f, 3.1f, fill);
          canvas.drawLine(10.6f, 17.5f, 10.6f, 6.5f, stroke);
          canvas.drawLine(20.1f, 15.5f, 20.1f, 4.5f, stroke);
          canvas.drawLine(10.6f, 6.5f, 20.1f, 4.5f, stroke);
          break;
        case HOME:
          p.moveTo(4f, 11f); p.lineTo(12f, 4f); p.lineTo(20f, 11f); canvas.drawPath(p, stroke);
          p.reset(); p.moveTo(6f, 10f); p.lineTo(6f, 19.5f); p.lineTo(18f, 19.5f); p.lineTo(18f, 10f);
          canvas.drawPath(p, stroke);
          break;
        case LIBRARY:
          canvas.drawRoundRect(new RectF(4f, 5f, 7f, 19f), 1.4f, 1.4f, stroke);
          canvas.drawRoundRect(new RectF(9f, 5f, 12f, 19f), 1.4f, 1.4f, stroke);
          p.reset(); p.moveTo(14.4f, 6.2f); p.lineTo(17.2f, 5.4f); p.lineTo(20.6f, 18.2f); p.lineTo(17.8f, 19f); p.close();
          canvas.drawPath(p, stroke);
          break;
        case CHECK:
          canvas.drawLine(5f, 12.5f, 10f, 17.5f, stroke); canvas.drawLine(10f, 17.5f, 19f, 7f, stroke);
          break;
        case SORT:
          canvas.drawLine(4f, 7f, 20f, 7f, stroke); canvas.drawLine(4f, 12f, 15f, 12f, stroke); canvas.drawLine(4f, 17f, 10f, 17f, stroke);
          break;
        case QUEUE:
          canvas.drawLine(4f, 7f, 20f, 7f, stroke); canvas.drawLine(4f, 12f, 20f, 12f, stroke); canvas.drawLine(4f, 17f, 14f, 17f, stroke);
          canvas.drawCircle(18.5f, 17f, 2.2f, fill);
          break;
        // أيقونات «مفعّلة» ممتلئة
        case HOME_ON: {
          // Roof and walls are one closed outline so the whole house can be filled in a single
          // draw.
          p.reset(); p.moveTo(3.4f, 11.4f); p.lineTo(12f, 4f); p.lineTo(20.6f, 11.4f); p.lineTo(18.4f, 11.4f);
          p.lineTo(18.4f, 20f); p.lineTo(5.6f, 20f); p.lineTo(5.6f, 11.4f); p.close(); canvas.drawPath(p, fill);
          break;
        }
        case LIBRARY_ON: {
          canvas.drawRoundRect(new RectF(4f, 5f, 7f, 19f), 1.4f, 1.4f, fill);
          canvas.drawRoundRect(new RectF(9f, 5f, 12f, 19f), 1.4f, 1.4f, fill);
          p.reset(); p.moveTo(14.4f, 6.2f); p.lineTo(17.2f, 5.4f); p.lineTo(20.6f, 18.2f); p.lineTo(17.8f, 19f); p.close();
          canvas.drawPath(p, fill);
          break;
        }
        case LIST_ON: {
          canvas.drawCircle(5f, 7f, 1.6f, fill); canvas.drawCircle(5f, 12f, 1.6f, fill); canvas.drawCircle(5f, 17f, 1.6f, fill);
          // The shared stroke is thickened to 2.6 for the active list and reset to 2 before the
          // break; otherwise later draws by this Glyph would keep the thick width.
          stroke.setStrokeWidth(2.6f);
          canvas.drawLine(9.5f, 7f, 20f, 7f, stroke);
          canvas.drawLine(9.5f, 12f, 20f, 12f, stroke);
          canvas.drawLine(9.5f, 17f, 20f, 17f, stroke);
          stroke.setStrokeWidth(2f);
          break;
        }
        case SETTINGS_ON: {
          canvas.drawCircle(12f, 12f, 4.2f, fill);
          stroke.setStrokeWidth(2.6f);
          for (int i = 0; i < 8; i++) {
            double a = i * Math.PI / 4d;
            // Teeth start at radius 6.6 rather than 6.2, which leaves a gap outside the larger
            // filled core of radius 4.2.
            canvas.drawLine((float) (Math.cos(a) * 6.6 + 12.0), (float) (Math.sin(a) * 6.6 + 12.0),
                (float) (Math.cos(a) * 8.6 + 12.0), (float) (Math.sin(a) * 8.6 + 12.0), stroke);
          }
          stroke.setStrokeWidth(2f);
          break;
        }
        default: break;
      }
      canvas.restoreToCount(save);
    }

    private void arrow(Canvas c, float x, float y, int dir) {
      // Two segments going back and out from the tip (x,y) form a head that points toward +x.
      c.drawLine(x, y, x - 3f, y - 2.4f, stroke);
      c.drawLine(x, y, x - 3f, y + 2.4f, stroke);
    }

    /**
     * Two cubic curves run from the bottom tip (12,20) through the lobes to the notch at (12,9.4)
     * and back, forming a symmetric heart.
     */
    private void heart(Canvas c, Path p, boolean solid) {
      p.reset();
      p.moveTo(12f, 20f);
      p.cubicTo(3.5f, 14.2f, 4.6f, 6.2f, 12f, 9.4f);
      p.cubicTo(19.4f, 6.2f, 20.5f, 14.2f, 12f, 20f);
      p.close();
      c.drawPath(p, solid ? fill : stroke);
    }

    @Override
    public void setAlpha(int alpha) { stroke.setAlpha(alpha); fill.setAlpha(alpha); }
    @Override
    public void setColorFilter(ColorFilter cf) { stroke.setColorFilter(cf); fill.setColorFilter(cf); }
    @Override
    public int getOpacity() { return PixelFormat.TRANSLUCENT; }
  }

  /** يُنشئ عارضة أيقونة جاهزة الحجم واللون. */
  static ImageView view(Context context, int icon, int sizeDp, int color) {
    ImageView v = new ImageView(context);
    v.setImageDrawable(new Glyph(context, icon, color));
    v.setScaleType(ImageView.ScaleType.FIT_CENTER);
    // sizeDp is turned into a pixel side by Theme.dp, and the view is laid out as an s×s square.
    int s = Theme.dp(context, sizeDp);
    v.setLayoutParams(new LinearLayout.LayoutParams(s, s));
    return v;
  }

  /** زر أيقوني مع تأثير تموّج بحجم لمس جيد (44dp). */
  static ImageView button(Context context, int icon, int color) {
    ImageView v = new ImageView(context);
    v.setImageDrawable(new Glyph(context, icon, color));
    v.setScaleType(ImageView.ScaleType.FIT_CENTER);
    // 11 dp of padding on each side shrinks the glyph to the ICON_BTN square minus 22 dp, while
    // the whole square stays the touch target.
    int p = Theme.dp(context, 11);
    v.setPadding(p, p, p, p);
    int s = Theme.dp(context, Theme.ICON_BTN);
    v.setLayoutParams(new LinearLayout.LayoutParams(s, s));
    v.setBackground(Shapes.ripple(context, Color.TRANSPARENT, 22));
    // Clickable and focusable so the button reacts to touch and focus and the ripple background
    // shows pressed and focused states.
    v.setClickable(true);
    v.setFocusable(true);
    return v;
  }

  /** زر أيقوني بخلفية خفيفة بلون السطح البديل. */
  static ImageView buttonSoft(Context context, int icon, int color) {
    // Built from button, so size, padding and focus handling are the same; only the ripple's base
    // colour changes to the alternate surface colour.
    ImageView v = button(context, icon, color);
    v.setBackground(Shapes.ripple(context, Theme.surfaceAlt(), 22));
    return v;
  }

  private Icons() {}
}
