package ims.mobile.ctrls;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageView;

import ims.mobile.capi.R;
import ims.mobile.common.DebugMessage;
import ims.mobile.common.ExcludeException;
import ims.mobile.common.OtherException;
import ims.mobile.common.SystemClock;
import ims.mobile.quest.MDQuestion;
import ims.mobile.quest.MDSubQuest;
import ims.mobile.store.MDSetAnswer;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class SignatureQuest extends AbstractQuest {
    private ImageView imageView;
    private View view;
    private Paint paint;
    private boolean isAnswer = false;
    private LinearLayout layout;
    File signatureFile;

    /**
     * Height of the drawing area in raw pixels, passed straight to LayoutParams, while the width
     * fills the dialog.
     */
    int height = 400;
    int width = LinearLayout.LayoutParams.MATCH_PARENT;
    SignatureQuest sq;

    public SignatureQuest(ScreenForm sf, MDQuestion question) {
        super(sf, question);
    }

    @Override
    public void initGUI() throws OtherException, ExcludeException {
        super.initGUI();
        // Keeps a reference to this control so the anonymous click listener can pass it to
        // setActive.
        sq = this;
        imageView = new AppCompatImageView(getProjectActivity());
        imageView.setImageResource(R.drawable.signature);
        // Each tap builds a fresh layout, drawing view and paint, so strokes from an earlier
        // dialog are not carried over; the paint must exist before any touch reaches DrawingView,
        // which reads it.
        imageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!isActive()) {
                    getScreen().setActive(sq);
                }
                layout = new LinearLayout(getProjectActivity());
                layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                layout.setOrientation(LinearLayout.VERTICAL);

                view = new DrawingView(getProjectActivity());
                layout.addView(view, new LinearLayout.LayoutParams(width, height));

                paint = new Paint();
                paint.setDither(true);
                paint.setColor(Color.BLACK);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeJoin(Paint.Join.ROUND);
                paint.setStrokeCap(Paint.Cap.ROUND);
                paint.setStrokeWidth(3f);

                new AlertDialog.Builder(getProjectActivity()).setView(layout).setNegativeButton(getProjectActivity().getString(android.R.string.cancel), null).setPositiveButton(getProjectActivity().getString(R.string.quest_signature_save), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // save() replaces signatureFile with a new File object only when JPEG
                        // compression succeeds, so an unchanged reference means the save failed
                        // and nothing is marked answered.
                        File previous = signatureFile;
                        save();
                        if (signatureFile == previous) {
                            return;
                        }
                        showPic();
                        isAnswer = true;
                        setLatency(null, null);
                        setChanged();
                        onAfter();
                    }
                }).show();
            }
        });

        addView(imageView);
    }

    @Override
    public boolean checkCanGo() {
        // Passes when a signature was saved or restored, or when the question may be left
        // unanswered.
        return isAnswer || !isAnswerRequired();
    }

    @Override
    public void clear() {
        imageView.setImageResource(R.drawable.signature);
        // Removes the saved image from storage as well as the in-memory reference, so clearing
        // cannot be undone.
        if(signatureFile != null && signatureFile.exists()) signatureFile.delete();
        signatureFile = null;
        isAnswer = false;
    }

    public void save() {
        File s = new File(getProjectActivity().getLocalFilesDir().getAbsolutePath());
        if (!s.exists()) {
            s.mkdirs();
        }
        // The snapshot covers the whole dialog layout around the drawing view, not only the
        // drawing view itself.
        layout.setDrawingCacheEnabled(true);
        Bitmap b = layout.getDrawingCache();

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        String dateStr = sdf.format(new Date(SystemClock.currentTimeMillis()));
        // Name example: inner id 7 and address id 3 give SIGNATURE_7_3_ followed by the 14-digit
        // yyyyMMddHHmmss time and .jpg, so saves in different seconds get distinct files while a
        // save in the same second reuses the name.
        File file = new File(getProjectActivity().getLocalFilesDir(), "/SIGNATURE_" + getQuestion().getInnerId() + "_" + getProjectActivity().getInterviewView().getAddress().addressId + "_" + dateStr + ".jpg");

        FileOutputStream bmpStream = null;
        try {
            if (!file.exists()) {
                file.createNewFile();
            }
            bmpStream = new FileOutputStream(file);
            // Quality 100 is the highest JPEG quality; signatureFile changes only when compress
            // reports success.
            if (b.compress(Bitmap.CompressFormat.JPEG, 100, bmpStream)) {
                signatureFile = file;
            }
        } catch (Exception e) {
            // Errors are only logged, and signatureFile keeps its previous value.
            DebugMessage.println(e);
        } finally {
            try {
                if (bmpStream != null) {
                    bmpStream.close();
                }
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public MDSetAnswer[] getAnswersSet(MDSubQuest sub) {
        // Without a saved signature there is nothing to store.
        if (signatureFile == null) {
            return null;
        }
        MDSetAnswer setAns = new MDSetAnswer();
        setAns.code = null;
        // Only the file name is stored; readAns resolves it against the local files directory
        // again.
        setAns.response = "file://" + signatureFile.getName();
        setAns.time = SystemClock.currentTimeMillis();
        setAns.latency = getLatency(null, null);
        return new MDSetAnswer[]{setAns};
    }

    @Override
    protected void readAns() {
        MDSetAnswer[] set = getStore(getStoreKey());
        // Exactly one stored answer is expected; anything else leaves the control unanswered.
        if (set == null || set.length != 1) {
            return;
        }
        try {
            String res = set[0].response;

            if (res.startsWith("file://")) {
                res = res.substring("file://".length());
            }
            File f = new File(getProjectActivity().getLocalFilesDir(), res);
            DebugMessage.println("read from file=" + f.getPath(), DebugMessage.MESSAGE);
            // The file is decoded once only to confirm it is a readable image; a missing file, a
            // directory or an undecodable file leaves the control unanswered and the latency
            // unread.
            if (f.exists() && !f.isDirectory()) {
                Bitmap bmp = BitmapFactory.decodeFile(f.getPath());
                if (bmp == null) {
                    return;
                }
            } else {
                return;
            }
            readLatency(null, null, set[0].latency);
            signatureFile = f;
            showPic();
            isAnswer = true;
        } catch (Exception e) {
            DebugMessage.println(e);
        }
    }

    private void showPic() {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // A sample size of 4 decodes at a quarter of each dimension, so a 1080x400 snapshot
            // becomes a 270x100 thumbnail.
            options.inSampleSize = 4;
            Bitmap b = BitmapFactory.decodeFile(signatureFile.getAbsolutePath(), options);
            imageView.setImageBitmap(b);
        } catch (Exception e) {
            DebugMessage.println(e);
        }
    }

    @Override
    public void close() {
        // Drops the click listener and view references so the dialog, its drawing view and the
        // listener's hold on this control can be released; the saved file itself is kept.
        if (imageView != null) {
            imageView.setOnClickListener(null);
            imageView = null;
        }
        layout = null;
        view = null;
        paint = null;
        signatureFile = null;
        sq = null;
    }

    /**
     * Pairs a path with the paint it is drawn with; DrawingView adds one of these for each move
     * event.
     */
    class PathWithPaint {
        private Path path;
        private Paint mPaint;

        public Path getPath() {
            return this.path;
        }

        public void setPath(Path path) {
            this.path = path;
        }

        public Paint getmPaint() {
            return this.mPaint;
        }

        public void setmPaint(Paint paint) {
            this.mPaint = paint;
        }
    }

    /**
     * Drawing surface inside the dialog, where all strokes build up in one Path object that lives
     * as long as the view.
     */
    class DrawingView extends View {

        private Path path;
        private Canvas mCanvas;

        private ArrayList<PathWithPaint> graphics = new ArrayList<PathWithPaint>();

        public DrawingView(Context context) {
            super(context);
            setHorizontalScrollBarEnabled(false);
            setVerticalScrollBarEnabled(false);
            this.path = new Path();
            Bitmap d = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            this.mCanvas = new Canvas(d);
            setBackgroundColor(Color.WHITE);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {

            PathWithPaint pp = new PathWithPaint();
            mCanvas.drawPath(this.path, paint);

            // The down event adds a zero-length segment, so a single tap leaves a dot thanks to
            // the round cap.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                this.path.moveTo(event.getX(), event.getY());
                this.path.lineTo(event.getX(), event.getY());

            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                this.path.lineTo(event.getX(), event.getY());
                // Every entry shares the same Path object, so the list grows by one per move event
                // while its last entry always holds every stroke so far.
                pp.setPath(this.path);
                pp.setmPaint(paint);
                this.graphics.add(pp);
            }
            invalidate();
            // Returning true consumes the down event, which keeps the following move events coming
            // to this view.
            return true;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            // Drawing only the last entry renders the whole signature, because that entry holds
            // the shared path.
            if (this.graphics.size() > 0) {
                canvas.drawPath(this.graphics.get(this.graphics.size() - 1).getPath(), this.graphics.get(this.graphics.size() - 1).getmPaint());
            }
        }
    }
}
