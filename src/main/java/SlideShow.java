/*
 * Shows numbered PNG slides one at a time in a carousel, keeping the neighbour on each side
 * loaded, and moves between them on key presses, arrow taps or horizontal drags. Input handlers
 * only set scrollingNext or scrollingPrev, or shift offsetX during a drag. Each animate call then
 * moves scrollOffset a third of the way toward one slide width. When it is within 2 pixels,
 * animate rotates prev, current and next and loads the new neighbour. currentIndex is static, so a
 * new SlideShow starts on the slide the previous one showed. initSlides and paint compare width
 * with height, so they use whatever bounds setBounds stored last.
 */
import framework.common.data.ScreenData;
import framework.core.app.ui.AppBase;
import framework.core.app.ui.Screen;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SlideShow implements Screen
{
  private int posX;
  private int posY;
  private int width;
  private int height;
  private int offsetX;
  /**
   * The top edge of each slide: the header height, raised by a third of barHeight in landscape.
   */
  private int slideY;
  private int slideCount;
  private static int currentIndex = 0;
  private Image prevImage;
  private Image currentImage;
  private Image nextImage;
  private Image headerImage;
  private Image headerShadow;
  private Image leftArrow;
  private Image rightArrow;
  private Image leftArrowActive;
  private Image rightArrowActive;
  private Image leftArrowIdle;
  private Image rightArrowIdle;
  private Image bottomShadow;
  private boolean dragging = false;
  /**
   * The pointer x at the last event, used to find the change since the previous drag event.
   */
  private int touchX;
  /**
   * The pointer x at the press, used for the drag threshold and to pick the release direction.
   */
  private int pressX;
  private boolean pressed = false;
  private boolean inSlideArea = false;
  private boolean inArrowArea = false;
  private boolean scrollingNext;
  private boolean scrollingPrev;
  /**
   * The scroll position as a float, so small thirds still add up. offsetX is its truncation, used
   * for drawing.
   */
  private float scrollOffset;

  /**
   * Counts finished slide changes since the last initSlides.
   */
  private int slideChanges;

  /**
   * Slides are read from "/<index>.png"; a missing or unreadable file gives null, which paint
   * skips and animate scrolls over by the screen's width.
   */
  private static Image loadSlideImage(int index)
  {
    Image image = null;

    try
    {
      image = Image.createImage("/" + index + ".png");
    }
    catch (Exception localException)
    {
    }
    return image;
  }

  /**
   * Resets scrolling and loads the current slide with its neighbours, wrapping at both ends. With
   * nr.slides 5 and currentIndex 0, prevIndex becomes 4 and nextIndex 1.
   */
  public void initSlides(int index, int length, ScreenData data, boolean relayout)
  {
    this.offsetX = 0;
    this.scrollOffset = 0.0F;

    this.slideCount = AppBase.getInt("nr.slides", 0);

    this.leftArrowActive = AppBase.loadImage("/slide_prev_on.png", false);
    this.rightArrowActive = AppBase.loadImage("/slide_next_on.png", false);
    this.leftArrowIdle = AppBase.loadImage("/slide_prev.png", false);
    this.rightArrowIdle = AppBase.loadImage("/slide_next.png", false);
    this.leftArrow = this.leftArrowIdle;
    this.rightArrow = this.rightArrowIdle;

    this.bottomShadow = AppBase.loadImage("/slide_bottom_shaddow.png", false);
    this.headerImage = AppBase.loadImage("/slide_header.png", false);
    this.headerShadow = AppBase.loadImage("/slide_header_shaddow.png", false);

    if (this.headerImage != null) {
      this.slideY = this.headerImage.getHeight();
    }
    else {
      this.slideY = 0;
    }

    // Landscape raises the slides: with a barHeight of 30 they move up by 10.
    if (this.width > this.height) {
      this.slideY -= AppBase.barHeight / 3;
    }

    this.currentImage = loadSlideImage(currentIndex);

    int prevIndex = currentIndex - 1;
    int nextIndex = currentIndex + 1;

    if (prevIndex < 0)
      prevIndex = this.slideCount - 1;
    if (nextIndex >= this.slideCount) {
      nextIndex = 0;
    }
    this.prevImage = loadSlideImage(prevIndex);
    this.nextImage = loadSlideImage(nextIndex);

    this.slideChanges = 0;
  }

  public void setBounds(int x, int y, int width, int height)
  {
    this.posX = x;
    this.posY = y;
    this.width = width;
    this.height = height;
  }

  public void setActive(boolean active)
  {
  }

  /**
   * Each call covers a third of the remaining distance, so the motion slows toward the end. For a
   * 240-wide slide going next from 0, scrollOffset goes -80, -133.3, -168.9 and so on, until 240 +
   * scrollOffset is at most 2. A drag has already moved scrollOffset, so the animation starts from
   * where the drag left off.
   */
  public void animate()
  {
    float step;
    if (this.scrollingNext) {
      step = (this.currentImage != null ? this.currentImage.getWidth() : this.width) + this.scrollOffset;

      if (step <= 2.0F) {
        // Images shift along and only the new next slide is read from a file, so each finished
        // change costs one image load.
        this.prevImage = this.currentImage;
        this.currentImage = this.nextImage;
        currentIndex += 1;
        if (currentIndex >= this.slideCount) {
          currentIndex = 0;
        }
        int nextIndex = currentIndex + 1;
        if (nextIndex >= this.slideCount)
          nextIndex = 0;
        this.nextImage = loadSlideImage(nextIndex);

        this.scrollingNext = false;
        this.scrollingPrev = false;

        this.slideChanges += 1;

        // Offsets go back to 0 so the new current slide is drawn at rest.
        this.offsetX = 0;
        this.scrollOffset = 0.0F;
      } else {
        this.scrollOffset -= step / 3.0F;
        this.offsetX = ((int)this.scrollOffset);
      }
    }

    // Mirrors the next branch with scrollOffset rising toward +width. A finished next change
    // clears both flags, so this branch does not also run on the same tick.
    if (this.scrollingPrev) {
      step = (this.currentImage != null ? this.currentImage.getWidth() : this.width) - this.scrollOffset;
      if (step <= 2.0F) {
        this.nextImage = this.currentImage;
        this.currentImage = this.prevImage;
        currentIndex -= 1;
        if (currentIndex < 0) {
          currentIndex = this.slideCount - 1;
        }
        int prevIndex = currentIndex - 1;
        if (prevIndex < 0)
          prevIndex = this.slideCount - 1;
        this.prevImage = loadSlideImage(prevIndex);

        this.scrollingNext = false;
        this.scrollingPrev = false;

        this.slideChanges += 1;

        this.offsetX = 0;
        this.scrollOffset = 0.0F;
      } else {
        this.scrollOffset += step / 3.0F;
        this.offsetX = ((int)this.scrollOffset);
      }
    }
  }

  public void moveBy(int dx, int dy)
  {
    this.posX += dx;
    this.posY += dy;
  }

  /**
   * Clears the bounds to black, then draws the header, the slides, the bottom shadow and the
   * arrows. The header shadow comes last, over the top of the slide. The previous slide is drawn
   * only while offsetX > 0 and the next only while offsetX < 0, each one slide width from the
   * current slide. The arrows are drawn only when a current slide exists.
   */
  public void paint(Graphics paramGraphics)
  {
    paramGraphics.setColor(0);
    paramGraphics.fillRect(this.posX, this.posY, this.width, this.height);

    int centerX = AppBase.screenWidth / 2;

    // Landscape centres slides on the screen midpoint with anchor 17 (HCENTER | TOP) and puts the
    // arrows at the slide's top, with anchor 24 (TOP | RIGHT) pinning the right arrow to the
    // screen edge.
    if (this.width > this.height) {
      if (this.headerImage != null) {
        paramGraphics.drawImage(this.headerImage, 0, 0, 20);
      }

      if (this.currentImage != null) {
        paramGraphics.drawImage(this.currentImage, centerX + this.offsetX, this.slideY, 17);
        if ((this.prevImage != null) && (this.offsetX > 0)) {
          paramGraphics.drawImage(this.prevImage, centerX + this.offsetX - this.currentImage.getWidth(), this.slideY, 17);
        }

        if ((this.nextImage != null) && (this.offsetX < 0)) {
          paramGraphics.drawImage(this.nextImage, centerX + this.offsetX + this.currentImage.getWidth(), this.slideY, 17);
        }

        if (this.bottomShadow != null) {
          // Anchor 33 (HCENTER | BOTTOM) aligns the shadow's bottom edge with the slide's bottom.
          paramGraphics.drawImage(this.bottomShadow, centerX, this.slideY + this.currentImage.getHeight(), 33);
        }

        paramGraphics.drawImage(this.leftArrow, 0, this.slideY, 20);
        paramGraphics.drawImage(this.rightArrow, AppBase.screenWidth, this.slideY, 24);
      }

      if (this.headerShadow != null)
        paramGraphics.drawImage(this.headerShadow, centerX, this.slideY, 17);
    }
    else {
      // Portrait draws slides from the left edge with anchor 20 (TOP | LEFT) and puts the arrows
      // just below the slide.
      if (this.headerImage != null) {
        paramGraphics.drawImage(this.headerImage, 0, 0, 20);
      }

      if (this.currentImage != null) {
        paramGraphics.drawImage(this.currentImage, this.offsetX, this.slideY, 20);
        if ((this.prevImage != null) && (this.offsetX > 0)) {
          paramGraphics.drawImage(this.prevImage, this.offsetX - this.currentImage.getWidth(), this.slideY, 20);
        }

        if ((this.nextImage != null) && (this.offsetX < 0)) {
          paramGraphics.drawImage(this.nextImage, this.offsetX + this.currentImage.getWidth(), this.slideY, 20);
        }

        if (this.bottomShadow != null) {
          paramGraphics.drawImage(this.bottomShadow, 0, this.slideY + this.currentImage.getHeight(), 36);
        }
        
        paramGraphics.drawImage(this.leftArrow, 0, this.slideY + this.currentImage.getHeight(), 20);
        paramGraphics.drawImage(this.rightArrow, AppBase.screenWidth, this.slideY + this.currentImage.getHeight(), 24);
      }

      if (this.headerShadow != null)
        paramGraphics.drawImage(this.headerShadow, 0, this.slideY, 20);
    }
  }

  public void onHide()
  {
  }

  public void onShow()
  {
  }

  public void keyPressed(int keyCode, int gameAction)
  {
    // LEFT lights the left arrow, RIGHT the right; the scroll starts only on release.
    if (gameAction == Canvas.LEFT) {
      this.leftArrow = this.leftArrowActive;
      this.rightArrow = this.rightArrowIdle;
    }

    if (gameAction == Canvas.RIGHT) {
      this.leftArrow = this.leftArrowIdle;
      this.rightArrow = this.rightArrowActive;
    }
  }

  /**
   * LEFT scrolls to the previous slide and RIGHT to the next. A release of any key, including
   * other keys, sets both arrows back to idle.
   */
  public void keyReleased(int keyCode, int gameAction)
  {
    if (gameAction == Canvas.LEFT) {
      this.scrollingNext = false;
      this.scrollingPrev = true;
    }

    if (gameAction == Canvas.RIGHT) {
      this.scrollingNext = true;
      this.scrollingPrev = false;
    }

    this.leftArrow = this.leftArrowIdle;
    this.rightArrow = this.rightArrowIdle;
  }

  /**
   * Does nothing unless pointerPressed accepted the press.
   */
  public void pointerDragged(int paramInt1, int paramInt2)
  {
    if (!this.pressed) {
      return;
    }
    // A drag only counts once the pointer has moved far enough from the press point
    if (!this.dragging) {
      int i = paramInt1 - this.pressX;
      if (i < 0) {
        i = -i;
      }
      // Crossing 22 pixels in either direction starts a drag: from a press at x = 100, only x
      // above 122 or below 78 counts.
      if (i > 22) {
        this.dragging = true;
      }
    }
    if (this.dragging) {
      // The slide follows the finger by the change since the previous event. Both offsets move
      // together, so the later animation picks up from the dragged position.
      if (this.inSlideArea) {
        int i = paramInt1 - this.touchX;
        this.offsetX += i;
        this.scrollOffset += i;
      }

      this.leftArrow = this.leftArrowIdle;
      this.rightArrow = this.rightArrowIdle;
    }

    // Updated on every event, even below the threshold, so the first counted change is measured
    // from the last event, not from the press.
    this.touchX = paramInt1;
  }

  /**
   * Presses with y at or beyond height leave every flag cleared, so the drag and release that
   * follow change nothing.
   */
  public void pointerPressed(int paramInt1, int paramInt2)
  {
    this.leftArrow = this.leftArrowIdle;
    this.rightArrow = this.rightArrowIdle;

    this.dragging = false;
    this.pressed = false;
    this.inSlideArea = false;
    this.inArrowArea = false;

    if (paramInt2 >= this.height) {
      return;
    }
    this.touchX = paramInt1;
    this.pressX = paramInt1;
    this.dragging = false;
    this.pressed = true;

    // A y up to the slide's bottom counts as the slide area and anything lower as the arrow strip.
    // Without a current slide, neither flag is set.
    if (this.currentImage != null) {
      if (paramInt2 <= this.slideY + this.currentImage.getHeight()) {
        this.inSlideArea = true;
      } else {
        this.inArrowArea = true;
      }
    }

    // The screen is split at its midpoint: on a 240-wide screen, x below 120 lights the left
    // arrow.
    if (this.inArrowArea)
      if (paramInt1 < AppBase.screenWidth / 2) {
        this.leftArrow = this.leftArrowActive;
        this.rightArrow = this.rightArrowIdle;
      } else {
        this.leftArrow = this.leftArrowIdle;
        this.rightArrow = this.rightArrowActive;
      }
  }

  /**
   * A drag in the slide area moves toward the side the finger came from. Releasing right of the
   * press goes to the previous slide, and left of it or at the same x to the next. A tap without a
   * drag does nothing there. In the arrow strip only a tap counts, with the left half going back
   * and the right half forward.
   */
  public void pointerReleased(int paramInt1, int paramInt2)
  {
    if (this.inSlideArea) {
      if (this.dragging)
        if (paramInt1 > this.pressX) {
          this.scrollingNext = false;
          this.scrollingPrev = true;
        } else {
          this.scrollingNext = true;
          this.scrollingPrev = false;
        }
    }
    else if ((this.inArrowArea) && 
      (!this.dragging)) {
      if (paramInt1 < AppBase.screenWidth / 2) {
        this.scrollingNext = false;
        this.scrollingPrev = true;
      } else {
        this.scrollingNext = true;
        this.scrollingPrev = false;
      }
    }

    // Every press and highlight flag is cleared, ready for the next press.
    this.dragging = false;
    this.pressed = false;
    this.inSlideArea = false;
    this.inArrowArea = false;
    this.leftArrow = this.leftArrowIdle;
    this.rightArrow = this.rightArrowIdle;
  }
}
