/*
 * A file appender that counts the bytes it writes. Once the count reaches maxFileSize, it renames
 * the current file to its name plus a timestamp suffix, reopens the original name and deletes the
 * oldest backups beyond maxBackupFiles. On the first event it also rolls over any non-empty
 * leftover file (when rollAtStart is on) and writes a header. The count lives in the
 * CountingQuietWriter installed by setQWForFiles, and setFile and subAppend seed it from the
 * file's length. subAppend also flushes on events at or above flushLevel.
 */
package motive.trace;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Layout;
import org.apache.log4j.Level;
import org.apache.log4j.helpers.CountingQuietWriter;
import org.apache.log4j.helpers.OptionConverter;
import org.apache.log4j.spi.ErrorCode;
import org.apache.log4j.spi.LoggingEvent;

public final class TraceRollingFileAppender
    extends FileAppender {
  
  // append modeのdefaultをtrueにしている。
  public TraceRollingFileAppender() {
    // Appending is the default, so an existing file is continued rather than truncated when the
    // appender opens it.
    fileAppend = true;
  }
  
  public TraceRollingFileAppender(Layout layout, String filename)
      throws IOException {
    super(layout, filename);
    fileAppend = true;
  }
  
  public TraceRollingFileAppender(Layout layout, String filename, boolean append)
      throws IOException {
    super(layout, filename, append);
  }
  
  
  /*
   * Returns value of the <b>maxBackupIndex</b> option.
   */
  public int getMaxBackupIndex() {
    return getMaxBackupFiles();
  }
  
  public void setMaxBackupIndex(int maxFiles) {
    setMaxBackupFiles(maxFiles);
  }
  
  public int getMaxBackupFiles() {
    return maxBackupFiles;
  }
  
  public void setMaxBackupFiles(int maxFiles) {
    // Negative values clamp to 0, so a rollover then deletes every backup it finds.
    maxBackupFiles = (maxFiles < 0) ? 0 : maxFiles;
  }
  
  
  public long getMaximumFileSize() {
    return maxFileSize;
  }
  
  public void setMaximumFileSize(long maxSize) {
    maxFileSize = maxSize;
  }
  
  public void setMaxFileSize( String maxSize ) {
    // Parses sizes such as "10MB" (10485760 bytes); an unparsable string keeps the current limit.
    maxFileSize = OptionConverter.toFileSize(maxSize, maxFileSize);
  }
  
  
  /** Returns the value of the <b>rollAtStart</b> option. */
  public boolean getRollAtStart() {
    return rollAtStart_;
  }

  /**
   * @param tOrF The boolean to set rollAtStart to.
   */
  public void setRollAtStart(boolean tOrF) {
    rollAtStart_ = tOrF;
  }

  /** Returns the threshold for flushing the log file. */
  public String getFlushLevel() {
    return Level.toLevel(flushLevel_).toString();
  }


  public void setFlushLevel(String level) {
    // ここにレベルを設定し、これ以上の優先度のlevelで
    // 書き込み処理を行った場合は、flush()を発行する.
    flushLevel_ = Level.toLevel(level).toInt();
  }

  /**
   * rollover時の接尾辞として使うタイムスタンプの
   * フォーマットを取り出す.
   * @return
   */
  public String getSuffixFormat() {
    return suffixFormat_;
  }


  /**
   * rollover時の接尾辞として使うタイムスタンプの
   * フォーマットを設定する.
   * 
   * @param format
   */
  public void setSuffixFormat(String format) {
    suffixFormat_ = format;
  }
  
  
  /**
   * <p>Sets and <i>opens</i> the file where the log output will
   * go. The buffering settings of this appender are used.
   *
   * <p>If append is true, the byte count of the writer is set to
   * the current length of the file.
   *
   * @param fileName The path to the log file.    
   * @param append If true will append to fileName. Otherwise will
   *               truncate fileName.
   * @param bufferedIO
   * @param bufferSize
   * 
   * @throws IOException
   */
  @Override
  public synchronized
  void setFile(String fileName, boolean append, boolean bufferedIO, int bufferSize)
    throws IOException {

    super.setFile(fileName, append, this.bufferedIO, this.bufferSize);
    if (append && (null != qw)) {
      File f = new File(fileName);
      ((CountingQuietWriter) qw).setCount(f.length());
    }
  }
  
  private long maxFileSize = 10*1024*1024;
  private int maxBackupFiles = 1;

  //
  // motive trace拡張
  //  

  /** 最初の書き込み時に、ファイル先頭に書き込むMotive固有情報 */
  private final static String INITIAL_HEADER = "=======================|START| Motive Tracing =================================" 
      + System.getProperty("line.separator");

  private String initialHeader_ = TraceRollingFileAppender.INITIAL_HEADER;
  
  
  /** 
   *  motive trace用のログファイルの最初に出力するheader情報.
   *  デフォルトでは開始印を出力する.
   * 
   * @return header
   */
  public String getInitialHeader() {
    return initialHeader_;
  }

  /**
   * headerは書式化せず、文字列をそのまま書き込む.
   * 
   * @param header
   */
  public void setInitialHeader(String header) {
    initialHeader_ = header;
  }

  ////////////////////////////////////////////////////////
  // 以下はprivate field
  ////////////////////////////////////////////////////////

  /** rolloverしたファイルのファイル名末尾に付加するタイムスタンプのフォーマット.
   */
  private String suffixFormat_ = "yyyyMMddHHmmss";
  
  private SimpleDateFormat suffixFormatter_ = null;
  private File fileDir_ = null;
  private String logName_ = null;  // logファイル名
  private String dirName_ = null;

  
  /** 最初の書き込みの際にrollover処理をし、それまでに残っていたログファイルを
   * バックアップに回す. 
   */
  private boolean rollAtStart_ = true;
  
  /**
   *  最初の書き込みかどうかを管理する状態変数.
   */
  private boolean firstAppend_ = true;

  /** この値以上の優先度のlevelの時に書き込みを行うと、writerをflushする.
   */
  private int flushLevel_ = Level.ALL.toInt();
  
  

  /**
   * 最初の書き込み時にはrollAtStartとheaderの書き込みを行い、
   * ファイルサイズが上限に達していればrolloverしてから書き込む.
   */
  protected void subAppend(LoggingEvent event) {
    
    if(firstAppend_) {
      if (null != fileName) {
        // Re-reads the file length so the count matches what is on disk before the size check
        // below uses it.
        File f = new File(fileName);
        if (f.exists() && (null != qw) ) {
          ((CountingQuietWriter) qw).setCount(f.length());
        }
      }
      rollAtStart();
      // Written after rollAtStart so the header lands at the top of the freshly opened file; it
      // also adds to the byte count.
      writeInitialHeader();
      firstAppend_ = false;
    }

    //
    // 親FileAppenderのsubAppend()とはここで分かれている.
    //
    if(null != fileName && null != qw) {
      long size = ((CountingQuietWriter) qw).getCount();
      // Checked before writing, so a file can exceed maxFileSize by up to one event. With the
      // default limit, a file holding 10485760 bytes rolls over before the next event is written.
      if (maxFileSize <= size) {
        rollOver();
      }
    }
    // rolloverでファイルを開き直せなかった場合は、報告済みなので書き込まない.
    if (null == qw) {
      return;
    }

    super.subAppend(event);

    if(!immediateFlush) {
      // With immediateFlush on, the parent already flushes every event. Otherwise only events at
      // or above flushLevel force a flush, and the default ALL makes that every event.
      if(event.getLevel().toInt() >= flushLevel_) {
        qw.flush();
      }
    }      
  }
  
  /**
   * 書き込みバイト数を数えるためにCountingQuietWriterを使う.
   */
  protected void setQWForFiles(Writer writer) {
    // FileAppender.setFile calls this when it opens a file, so every writer this appender uses
    // counts its bytes.
    this.qw = new CountingQuietWriter(writer, errorHandler);
  }
  
  
  //
  // begin サブメソッド
  //
  
  /**
   * rollAtStartが有効で、空でないログファイルが既にある場合はrolloverする.
   */
  private void rollAtStart() {
    if (!getRollAtStart()) {
      return;
    }
    if (null == fileName) {
      return;
    }
    File file = new File(fileName);
    if (file.exists()){
      
      // An empty leftover file is reused as is, which avoids a zero-length backup.
      if (0 == file.length()) {
        return;
      }
      rollOver();      
      return;
    } 
  }

  /**
   * 現在のファイルをタイムスタンプ付きの名前に変更して新しいファイルを開き、
   * backup fileを名前の昇順にsortして、古いものからmaxBackupFilesを超える分を削除する.
   */
  private void rollOver() {
    
    if (null == suffixFormatter_ ) {
        suffixFormatter_ = new SimpleDateFormat(suffixFormat_);
    }
    // The formatter is built once, so changing suffixFormat after the first rollover has no
    // effect.
    String suffix = suffixFormatter_.format(new Date());

    String targetName = fileName + "." + suffix;
    File target = new File(targetName);
    closeFile();
    // 本体の名前をtargetへ名前変更
    File file = new File(fileName);
    file.renameTo(target);

    try {

    // Reopens the original name; after a successful rename this creates a new file, and setFile
    // seeds the count from its length.
    setFile(fileName, fileAppend, bufferedIO, bufferSize);

    } catch(IOException e) {
      // setFileはfileNameとqwをnullにしたまま失敗するので、報告してbackupの整理はしない.
      errorHandler.error("setFile(" + file.getPath() + ") call failed.", e, ErrorCode.FILE_OPEN_FAILURE);
      return;
    }
    
    if (null == fileDir_) {
      // 最初だけファイルのディレクトリー名とファイル名を分割する.
      int pos = fileName.lastIndexOf("/");
      
      if (-1 == pos) {
        pos = fileName.lastIndexOf("\\");
        if (-1 == pos) {
          dirName_ = ".";  // current directory
          fileDir_ = new File(".");
          logName_ = fileName;
        } else {
          dirName_ = fileName.substring(0, pos);
          fileDir_ = new File(dirName_);
          logName_ = fileName.substring(pos + 1);                
        }
      } else {
        dirName_ = fileName.substring(0, pos);
        fileDir_ = new File(dirName_);
        logName_ = fileName.substring(pos + 1);                
      }
    }
    
    String[] names  = fileDir_.list(new FilenameFilter(){
          public boolean accept(File dir, String name) {
            // Matches every name in the directory that starts with the log name and a dot, so any
            // such file counts as a backup.
            return name.startsWith(logName_ + ".");
      }
    });
    // 名前の昇順で古いものから削除.
    if (maxBackupFiles < names.length) {
      // With the default yyyyMMddHHmmss suffix, ascending name order is chronological. For
      // example, maxBackupFiles 1 with three matches deletes the first two and keeps the newest.
      Arrays.sort(names);
      for (int i = 0; i < names.length - maxBackupFiles; i++) {
        File delFile = new File(dirName_ + "/" + names[i]);
        delFile.delete();
      }
    }
  }

  /**
   * initialHeaderをファイルに書き込む.
   */
  
  private void writeInitialHeader() {
    if (null != qw) {
      // Written raw, bypassing the layout, and counted toward the file size.
      qw.write(initialHeader_);
    }
  }//end writeInitialHeader()

}
