package contract;

import java.util.List;

import message.date.MessageDate;

/** The message tab with its list of dates. */
public interface ServerMessageView {

    void showMessageDateList(List<MessageDate> dates, int index);

    void showResultRenameMarks(boolean success, String folderPath, String newFileName, int markStatus, String oldFileName);
}
